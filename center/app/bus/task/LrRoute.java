package bus.task;

import java.net.InetSocketAddress;

/**
 * Routes the sessions of a source address to a target address.
 */
public class LrRoute {

    private final InetSocketAddress source;
    private final InetSocketAddress target;

    public LrRoute(InetSocketAddress source, InetSocketAddress target) {
        this.source = source;
        this.target = target;
    }

    public InetSocketAddress getSource() {
        return source;
    }

    public InetSocketAddress getTarget() {
        return target;
    }

    @Override
    public String toString() {
        return source + "->" + target;
    }
}
