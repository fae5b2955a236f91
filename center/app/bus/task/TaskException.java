package bus.task;

import models.util.Conflict;

public abstract class TaskException extends Conflict {
    public TaskException(String reason) {
        super(reason);
    }
    public TaskException() {
        this(null);
    }
    /**
     * Narrows the return type so subclasses can chain initCause in one expression.
     */
    public synchronized TaskException initCause(Throwable cause) {
        return (TaskException) super.initCause(cause);
    }
    public abstract TaskException joinWithCurrentThread();
}
