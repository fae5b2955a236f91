/*
 * Read-only view of one server within an activation: its identity, command handle, previous
 * version, context path and addresses, plus the context it targets and the contexts that target
 * it.
 */
package jobs.update;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

import models.ServerCommands;

public interface ServerContext {

    ActivationContext getActivation();

    String getId();

    String getName();

    ServerCommands getCommands();

    String getOldVersionId();

    String getContextPath();

    List<InetSocketAddress> getAddresses();

    InetAddress getAddress();

    ServerContext getTarget();

    List<ServerContext> getReferences();
}
