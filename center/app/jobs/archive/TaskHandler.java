/*
 * Processes one queued task on TaskExecutor's worker; thrown exceptions fail its Future.
 */
package jobs.archive;

public interface TaskHandler<T> {

    void handle(T task) throws Exception;
}
