package bus.task;

public class ShutdownException extends TaskException {
    public ShutdownException() {
        this("LiveRebel Server is shutting down.");
    }
    public ShutdownException(String reason) {
        super(reason);
    }
    /**
     * Rebuilt in the waiting thread with the same message, with the original kept as cause.
     */
    public TaskException joinWithCurrentThread() {
        return new ShutdownException(getMessage()).initCause(this);
    }
}
