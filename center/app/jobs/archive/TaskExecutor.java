/*
 * Runs tasks one at a time on a single-thread executor as Play jobs, remembering each pending task
 * so that equal tasks share one Future. `add` creates a `JobImpl`, submits it through `nowFuture`,
 * and stores the Future under the task until `doJob` finishes and calls `onFinish`. The job
 * carries the adding thread's current user to the worker thread. The invocation context carries
 * the handler class's name and annotations. All access to the map of tasks is synchronized on the
 * executor instance.
 */
package jobs.archive;

import controllers.util.CurrentUser;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import play.Invoker;
import play.exceptions.JavaExecutionException;
import play.jobs.Job;
import play.libs.F;

public class TaskExecutor<V> {

	/**
	 * One thread, so tasks run strictly in submission order.
	 */
	private ExecutorService executor =  Executors.newSingleThreadScheduledExecutor();
	/**
	 * Insertion-ordered, so `getTasks` lists tasks in the order they were added.
	 */
	private Map<V, Future<V>> tasks = new LinkedHashMap<>();
	private TaskHandler<V> handler;
	private Invoker.InvocationContext context;

    public TaskExecutor() {
    }

	public TaskExecutor(TaskHandler<V> handler) {
        this.handler = handler;
        Class<? extends TaskHandler> type = handler.getClass();
        // Built from the handler class, so annotations on that class such as `@NoTransaction`
        // apply to each task's invocation.
        context = new Invoker.InvocationContext(type.getSimpleName(), type.getAnnotations());
	}

	/**
	 * Returns the existing Future for an equal task that is still queued or running. Otherwise it
	 * submits a new job.
	 */
	public synchronized Future<V> add(V task) {
		Future<V> result = tasks.get(task);
		if (result == null) {
            JobImpl job = new JobImpl(task);
            result = job.nowFuture();
			tasks.put(task, result);
		}
		return result;
	}

    public synchronized boolean contains(V task) {
		return tasks.keySet().contains(task);
	}

    public synchronized Collection<V> getTasks() {
        // A copy, so callers can iterate while tasks finish.
        return new LinkedHashSet<>(tasks.keySet());
    }

    public synchronized void cancel(V task, boolean mayInterruptIfRunning) {
		Future<V> result = tasks.get(task);
		if (result == null) {
			return;
		}
		// The task stays in the map when cancel fails, for example because it has already
		// completed.
		if (result.cancel(mayInterruptIfRunning)) {
			tasks.remove(task);
		}
	}

	private synchronized void onFinish(V task) {
		tasks.remove(task);
	}


	class JobImpl extends Job<V> {
        private V task;
        private String user;

        public JobImpl() {
        }

        public JobImpl(V task) {
            // Submits to the shared single-thread executor instead of Play's job pool.
            this.executor = TaskExecutor.this.executor;
            this.task = task;
            // Captured on the adding thread, because the worker thread has its own current user.
            this.user = CurrentUser.get();
        }

        public Invoker.InvocationContext getInvocationContext() {
            return context;
        }

        @Override
        public F.Promise<V> now() {
            // Only `nowFuture` is supported; Play's scheduling entry points are disabled.
            throw new UnsupportedOperationException();
        }

        public Future<V> nowFuture() {
            return executor.submit(new Callable<V>() {
                @Override
                public V call() throws Exception {
                    V result = JobImpl.this.call();
                    // Job.call records errors rather than throwing them, so the error is rethrown
                    // here to make Future.get fail with an ExecutionException.
                    if (wasError) {
                        if (lastException instanceof Exception) {
                            throw (Exception) lastException;

                        }
                        throw new RuntimeException(lastException);
                    }
                    return result;
                }
            });
        }

        @Override
        public F.Promise<V> in(int seconds) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void every(int seconds) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void doJob() throws Exception {
            try {
                CurrentUser.set(user);
                handler.handle(task);
            } finally {
                // The finally clears the user so it does not leak to the next task. It also
                // removes the task so that a later equal `add` starts a fresh run.
                CurrentUser.set(null);
                onFinish(task);
            }
        }


        @Override
        public void onException(Throwable e) {
            // JavaExecutionException is rethrown as is; any other exception goes to Play's default
            // handling.
            if (JavaExecutionException.class.isInstance(e)) {
                throw (JavaExecutionException) e;
            }
            super.onException(e);
        }

    }
}
