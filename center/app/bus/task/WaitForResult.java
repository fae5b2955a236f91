package bus.task;

public class WaitForResult<R> {
    /**
     * 24 hours in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
     */
    private static final long TASK_TIMEOUT = 24 * 60 * 60 * 1000;
    public RemoteTask task;
    private boolean finished;

    public R result;
    public TaskException exception;

    public WaitForResult(RemoteTask task) {
        this.task = task;
    }

    public synchronized void set(R obj) {
        finished = true;
        result = obj;
        notifyAll();
    }

    public synchronized void fail(TaskException e) {
        finished = true;
        exception = e;
        notifyAll();
    }

    public synchronized void waitFor() {
        final long cut = System.currentTimeMillis() + TASK_TIMEOUT;
        while (!finished) {
            try {
                // Wakes at least once a second to recheck the deadline.
                wait(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                fail(new ConnectException("Task wait interrupted."));
            }
            if (exception != null) {
                // Rebuilt here so the exception thrown to the caller carries the waiting thread's
                // stack.
                exception = exception.joinWithCurrentThread();
            }
            if (System.currentTimeMillis() >= cut) {
                fail(new ConnectException(String.format("Task execution timed out (%d ms).", TASK_TIMEOUT)));
            }
        }
    }
}
