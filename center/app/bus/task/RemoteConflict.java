package bus.task;

public class RemoteConflict extends TaskException {
    public static final int STATUS = 409;  // Conflict

    public RemoteConflict(String reason) {
        super(reason);
    }

    @Override
    public TaskException joinWithCurrentThread() {
        return new RemoteConflict(getMessage()).initCause(this);
    }

}
