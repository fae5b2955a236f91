package bus.task;

/**
 * Either a RemoteTask or a TaskException; exactly one of isTask and isException holds.
 */
public interface PollResult {
    boolean isTask();
    boolean isException();
    RemoteTask asTask();
    TaskException asException();
}
