package controllers.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkingUtil {

    private static final Logger logger = LoggerFactory.getLogger(NetworkingUtil.class);

    /**
     * Get all InetAddresses associated with this host.
     * @return a list of such addresses
     */
    public static List<InetAddress> getAllAddresses() {
        // A set removes addresses shared between interfaces. The resulting list has no defined
        // order.
        Set<InetAddress> addresses = new HashSet<InetAddress>();

        try {
            for(NetworkInterface i: Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for(InetAddress a: Collections.list(i.getInetAddresses())) {
                    addresses.add(a);
                }
            }
        } catch(SocketException e) {
            // On failure, the addresses collected so far are returned, possibly none.
            logger.debug("Unable to access host network interfaces", e);
        }

        return new ArrayList<InetAddress>(addresses);
    }

    /**
     * Heuristically get IP address that would allow the user, who has access
     * to this server, interact with the management console
     * @return the first non-loopback IPv4 address of the server, null if can't determine
     */
    public static String getBestGuessIp() {
        // The order comes from a HashSet, so "first" is not stable between hosts.
        for(InetAddress addr : getAllAddresses()) {
            // Any address whose text has no dot is treated as IPv6.
            if(!addr.getHostAddress().contains(".")) {
                continue; //is IPv6
            }
            if(addr.getHostAddress().startsWith("127.0.0.1")) {
                continue; //is loopback address
            }
            return addr.getHostAddress();
        }
        return null;
    }

    /**
     * Resolve the port from the "zt-port" system property
     * @return the port, or 0 if it can't be parsed
     */
    public static int getPort() {
        int rtrn = 0;
        try {
            // An unset property reaches parseInt as null and throws NumberFormatException, giving
            // 0. For example, "8080" gives 8080 and "abc" gives 0.
            rtrn = Integer.parseInt(System.getProperty("zt-port"));
        } catch(NumberFormatException e) {
            logger.debug("Unable to parse port", e);
        }

        return rtrn;
    }

}
