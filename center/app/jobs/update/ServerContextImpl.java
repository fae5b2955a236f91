/*
 * Builds one server's context from the Server model and its LocalActivation, reading the fields
 * once in the constructor. Only the target and the reference list change later. setTarget links
 * two contexts in both directions, so a target's references always include every context pointing
 * at it through setTarget.
 */
package jobs.update;

import com.talnolio.liverebel.util.net.InetSocketAddressUtil;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import models.LocalActivation;
import models.Server;
import models.ServerCommands;
import models.SocketAddress;

public class ServerContextImpl implements ServerContext {
    private ActivationContext activation;
    private String id;
    private String name;
    private ServerCommands commands;
    private String oldVersionId;
    private String contextPath;
    private List<InetSocketAddress> addresses;
    private InetAddress address;
    private ServerContext target;
    /**
     * Filled only by other contexts' setTarget calls.
     */
    private List<ServerContext> references = new ArrayList<ServerContext>();

    /**
     * localActivation is dereferenced for the context path, so it must match this server and be
     * non-null.
     */
    public ServerContextImpl(ActivationContext activation, Server server, LocalActivation localActivation) {
        if (activation == null) {
            throw new IllegalArgumentException("ActivationContex must be provided.");
        }
        if (server == null) {
            throw new IllegalArgumentException("Server must be provided.");
        }

        this.activation = activation;
        id = server.id;
        name = server.name;
        commands = server.getCommands();

        // Looks up the previous version by server id, so id must be assigned first.
        oldVersionId = activation.getOldVersionId(this.id);
        contextPath = localActivation.contextPath;

        // Null, not an empty list, when the server has no sockets; StepFactory.validateAddresses
        // checks for that null to reject a rolling update.
        addresses = findAddresses(server);
        address = InetSocketAddressUtil.convert(server.host);
    }

    private List<InetSocketAddress> findAddresses(Server server) {
        List<InetSocketAddress> result = new ArrayList<InetSocketAddress>();
        for (SocketAddress socket : server.sockets) {
            result.add(socket.getInetSocketAddress());
        }
        if (result.isEmpty()) {
            return null;
        }
        return result;
    }

    @Override
    public ActivationContext getActivation() {
        return activation;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ServerCommands getCommands() {
        return commands;
    }

    @Override
    public String getOldVersionId() {
        return oldVersionId;
    }

    @Override
    public String getContextPath() {
        return contextPath;
    }

    @Override
    public List<InetSocketAddress> getAddresses() {
        return addresses;
    }

    @Override
    public InetAddress getAddress() {
        return address;
    }

    @Override
    public ServerContext getTarget() {
        return target;
    }

    @Override
    public List<ServerContext> getReferences() {
        return references;
    }

    /**
     * Also adds this context to the target's references, so calling it twice with the same target
     * adds it twice; it returns this for chaining.
     */
    public ServerContextImpl setTarget(ServerContext target) {
        this.target = target;
        target.getReferences().add(this);

        return this;
    }

    @Override
    public String toString() {
        return getName();
    }
}
