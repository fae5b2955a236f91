package jobs.update;

import java.util.concurrent.TimeoutException;

import bus.task.BlockingStatus;
import bus.task.RoutingStatus;

import controllers.util.AgentAdapter;
import controllers.util.AgentListenerManager;

/**
 * Waits for an event that a server's daemon reports (see ComSatStation): all requests blocked,
 * all sessions routed to another server, or no sessions routed any more. The daemon's state is
 * asked once after the wait starts, so an event sent before it is not missed. Canceling the
 * activation ends the wait with ActivationCancel.
 */
public class EventHelper extends AgentAdapter implements UpdateListener {

    private enum Kind {
        BLOCKED, ALL_ROUTED, NONE_ROUTED
    }

    private final ServerContext server;
    private final Kind kind;
    private boolean done;
    private boolean canceled;

    private EventHelper(ServerContext server, Kind kind) {
        this.server = server;
        this.kind = kind;
    }

    public static void waitSocketsAreBlocked(ServerContext server, long timeoutMs) throws InterruptedException, TimeoutException {
        new EventHelper(server, Kind.BLOCKED).waitFor(timeoutMs);
    }

    public static void waitAllSessionsRouted(ServerContext server, long timeoutMs) throws InterruptedException, TimeoutException {
        new EventHelper(server, Kind.ALL_ROUTED).waitFor(timeoutMs);
    }

    public static void waitNoSessionsRouted(ServerContext server, long timeoutMs) throws InterruptedException, TimeoutException {
        new EventHelper(server, Kind.NONE_ROUTED).waitFor(timeoutMs);
    }

    private void waitFor(long timeoutMs) throws InterruptedException, TimeoutException {
        AgentListenerManager.addListener(this);
        server.getActivation().addListener(this);
        try {
            if (reached()) {
                return;
            }
            long end = System.currentTimeMillis() + timeoutMs;
            synchronized (this) {
                while (!done && !canceled) {
                    long left = end - System.currentTimeMillis();
                    if (left <= 0) {
                        throw new TimeoutException(String.format("%s did not report %s in %d seconds.", server.getName(), kind, timeoutMs / 1000));
                    }
                    wait(left);
                }
            }
            if (!done) {
                throw new ActivationCancel();
            }
        } finally {
            AgentListenerManager.removeListener(this);
            server.getActivation().removeListener(this);
        }
    }

    private boolean reached() {
        switch (kind) {
            case BLOCKED:
                return server.getCommands().getSocketBlockingStatus() == BlockingStatus.BLOCKED;
            case ALL_ROUTED:
                return server.getCommands().getRoutingStatus() == RoutingStatus.ROUTING;
            default:
                return server.getCommands().getRoutingStatus() == RoutingStatus.NO_ROUTING;
        }
    }

    private void event(Kind kind, String serverId) {
        if (this.kind == kind && server.getId().equals(serverId)) {
            synchronized (this) {
                done = true;
                notifyAll();
            }
        }
    }

    @Override
    public void blockRequestsComplete(String serverId) {
        event(Kind.BLOCKED, serverId);
    }

    @Override
    public void allSessionsAreRouted(String serverId) {
        event(Kind.ALL_ROUTED, serverId);
    }

    @Override
    public void noSessionsAreRouted(String serverId) {
        event(Kind.NONE_ROUTED, serverId);
    }

    public synchronized void onCancel() {
        canceled = true;
        notifyAll();
    }
}
