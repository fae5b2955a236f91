/*
 * Persists one socket address of a server as a JPA entity, with hostname, host address and port as
 * separate columns and each row tied to a Server through the non-null server join column.
 * getInetSocketAddress rebuilds a java.net.InetSocketAddress from the three fields through
 * InetSocketAddressUtil.convert.
 */
package models;

import com.talnolio.liverebel.util.net.InetSocketAddressUtil;

import java.net.InetSocketAddress;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import play.db.jpa.Model;

@Entity
public class SocketAddress extends Model {

    public String hostname;

    public String hostaddress;

    public int port;

    @ManyToOne
    @JoinColumn(name = "server", nullable = false)
    public Server server;

    public InetSocketAddress getInetSocketAddress() {
        return InetSocketAddressUtil.convert(hostname, hostaddress, port);
    }

    public String getHostaddress() {
        return hostaddress;
    }

    public void setHostaddress(String hostaddress) {
        this.hostaddress = hostaddress;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public Server getServer() {
        return server;
    }

    public void setServer(Server server) {
        this.server = server;
    }
}
