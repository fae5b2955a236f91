package bus.task;

/**
 * Socket blocking state of a daemon.
 */
public enum BlockingStatus {
    UNBLOCKED, TRYING_TO_BLOCK, BLOCKED
}
