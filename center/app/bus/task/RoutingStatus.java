package bus.task;

/**
 * Session routing state of a daemon.
 */
public enum RoutingStatus {
    NO_ROUTING, DRAINING, ROUTING, RECLAIMING
}
