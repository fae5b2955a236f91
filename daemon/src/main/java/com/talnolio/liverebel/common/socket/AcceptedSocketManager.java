/*
 * Matches each accepted socket or channel with address info delivered separately through
 * putAcceptedSocketInfo, pairing them by the "ip:port" of the connection's remote end as seen by
 * the daemon. Whichever side arrives first leaves an entry in acceptedSocketsByIpAndPort. A
 * registering thread that arrives first waits on that entry for the info. Matched info is then
 * kept per socket or channel object in acceptedSockets until cleanAcceptedSocketInfo removes it.
 */
package com.talnolio.liverebel.common.socket;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AcceptedSocketManager {

    // keep track of accepted sockets;
    private final Map/*<String(ip:port), AcceptedSocketInfo>*/acceptedSocketsByIpAndPort = Collections.synchronizedMap(new HashMap/*<String,AcceptedSocketInfo>*/(1000));
    private final Map/*<Object, AcceptedSocketInfo>*/acceptedSockets = Collections.synchronizedMap(new HashMap/*<Object,AcceptedSocketInfo>*/(1000));

    public AcceptedSocketInfo registerAcceptedSocket(Socket socket) {
        AcceptedSocketInfo asi = getAcceptedSocketInfo((InetSocketAddress) socket.getRemoteSocketAddress());
        // A null result means no info arrived within the wait, so nothing is stored for this
        // socket.
        if (asi != null)
            acceptedSockets.put(socket, asi);
        return asi;
    }

    public AcceptedSocketInfo registerAcceptedChannel(SocketChannel channel) {
        AcceptedSocketInfo asi = getAcceptedSocketInfo((InetSocketAddress) channel.socket().getRemoteSocketAddress());
        if (asi != null)
            acceptedSockets.put(channel, asi);
        return asi;
    }

    public AcceptedSocketInfo getAcceptedSocketInfo(Object socket) {
        return (AcceptedSocketInfo) acceptedSockets.get(socket);
    }

    public AcceptedSocketInfo cleanAcceptedSocketInfo(Object socket) {
        return (AcceptedSocketInfo) acceptedSockets.remove(socket);
    }

    /*-------------------------------------------------[ Socket Info Handling ]---------------------------------------------------*/

    private AcceptedSocketInfo getAcceptedSocketInfo(InetSocketAddress socketAddrOnDaemon) {
        String key = makeKey(socketAddrOnDaemon);
        AcceptedSocketInfo asi;
        boolean parked = false;
        // Lookup and insert happen under one lock so that a concurrent putAcceptedSocketInfo
        // either finds this parked entry or creates its own, never both.
        synchronized (acceptedSocketsByIpAndPort) {
            asi = (AcceptedSocketInfo) acceptedSocketsByIpAndPort.get(key);
            if (asi == null) {
                asi = new AcceptedSocketInfo();
                acceptedSocketsByIpAndPort.put(key, asi);
                parked = true;
            } else {
                // The entry was already filled by putAcceptedSocketInfo; it is consumed here so
                // the same ip:port can be reused by a later connection.
                acceptedSocketsByIpAndPort.remove(key);
            }
        }
        if (parked) {
            // wait for info
            asi.waitForInfo(5000L);
            // Removes the parked entry whether or not info arrived, done after the wait and
            // outside the lock.
            acceptedSocketsByIpAndPort.remove(key);
        }
        return asi.hasInfo() ? asi : null;
    }

    public void putAcceptedSocketInfo(InetSocketAddress socketAddrOnDaemon, InetSocketAddress localAddr, InetSocketAddress remoteAddr) {
        String key = makeKey(socketAddrOnDaemon);
        synchronized (acceptedSocketsByIpAndPort) {
            AcceptedSocketInfo asi = (AcceptedSocketInfo) acceptedSocketsByIpAndPort.get(key);
            if (asi == null) {
                asi = new AcceptedSocketInfo(localAddr, remoteAddr);
                acceptedSocketsByIpAndPort.put(key, asi);
            } else {
                asi.setInfo(localAddr, remoteAddr);
            }
        }
    }

    private String makeKey(InetSocketAddress socketAddrOnDaemon) {
        return new StringBuffer().append(socketAddrOnDaemon.getAddress().getHostAddress()).append(":").append(socketAddrOnDaemon.getPort()).toString();
    }
}
