package bus.task;

/**
 * Poll outcome that carries a TaskException instead of a task; asTask always returns null here, so
 * check isTask or isException first.
 */
public class PollFailure implements PollResult {
    private TaskException exception;

    public PollFailure(TaskException exception) {
        this.exception = exception;
    }

    @Override
    public boolean isTask() {
        return false;
    }

    @Override
    public boolean isException() {
        return true;
    }

    @Override
    public RemoteTask asTask() {
        return null;
    }

    @Override
    public TaskException asException() {
        return exception;
    }

    @Override
    public String toString() {
        return new StringBuilder("PollFailure ").append(exception).toString();
    }
}
