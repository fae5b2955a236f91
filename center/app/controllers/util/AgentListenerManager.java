/*
 * Fans each AgentListener call out to two registered listener sets through a dynamic proxy. The
 * sync proxy runs every listener in turn and waits for each one to finish. The async proxy waits
 * only for the sync set and submits the other set without waiting. Each listener call runs as a
 * Play Job on one of two thread pools, and its exceptions are logged instead of reaching the
 * caller. Listeners are registered on application start and dropped on stop, after which all
 * dispatch is skipped.
 */
package controllers.util;

import bus.task.AgentManager;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import play.Invoker;
import play.Logger;
import play.jobs.Job;
import play.libs.F;

public class AgentListenerManager implements InvocationHandler {

  /**
   * Wraps one reflective listener call as a Play Job whose now() runs on the pool passed in, not
   * on Play's default job executor.
   */
  public static class ListenerActionInvoker<V> extends Job<V> {
    private AgentListener listener;
    private Method method;
    private Object[] args;

    public ListenerActionInvoker(ExecutorService executor, AgentListener listener,
        Method method, Object[] args) {
      this.listener = listener;
      this.method = method;
      this.args = args;
      this.executor = executor;
    }

    @Override
    public Invoker.InvocationContext getInvocationContext() {
      // Reports the context as a Job carrying the listener class's annotations instead of this
      // wrapper's.
      return new Invoker.InvocationContext("Job", listener.getClass().getAnnotations());
    }

    @Override
    public void doJob() throws Exception {
      try {
        try {
          method.invoke(listener, args);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
      } catch (Throwable t) {
        Logger.error(t, "Error occured.");
        ErrorLogPlugin.dumpThreads();
      }
    }
    
    @Override
    public F.Promise<V> now() {
      final F.Promise<V> smartFuture = new F.Promise<V>();
      executor.submit(new Callable<V>() {
        public V call() throws Exception {
          V result = ListenerActionInvoker.this.call();
          smartFuture.invoke(result);
          return result;
        }
      });
      return smartFuture;
    }

  }

  /**
   * Async listener jobs run here. syncExecutor below runs the calls whose results are awaited, so
   * the two kinds don't share one queue.
   */
  public static final ExecutorService executor = new ThreadPoolExecutor(50, 200, 600L,
      TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

  public static final ExecutorService syncExecutor = new ThreadPoolExecutor(50, 200,
      600L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

  /**
   * The two shared proxies differ only in whether the second listener set is awaited.
   */
  private static final AgentListener SYNC_INSTANCE = createProxy(false);
  private static final AgentListener ASYNC_INSTANCE = createProxy(true);

  /**
   * Insertion-ordered sets, so listeners are called in registration order and the same object
   * added twice is kept once. Wrapped for concurrent add and remove.
   */
  private static Collection<AgentListener> syncListeners = Collections
      .synchronizedCollection(new LinkedHashSet<AgentListener>());
  private static Collection<AgentListener> asyncListeners = Collections
      .synchronizedCollection(new LinkedHashSet<AgentListener>());

  /**
   * Set once on stop; from then on, every dispatch returns immediately.
   */
  private static volatile boolean shutdown;

  private boolean async;

  private AgentListenerManager(boolean async) {
    this.async = async;
  }

  public static AgentListener getSyncInstance() {
    return SYNC_INSTANCE;
  }

  public static AgentListener getAsyncInstance() {
    return ASYNC_INSTANCE;
  }
  
  private static AgentListener createProxy(boolean async) {
    return (AgentListener) Proxy
        .newProxyInstance(AgentListenerManager.class.getClassLoader(),
            new Class[] { AgentListener.class }, new AgentListenerManager(async));
  }

  public static void onApplicationStart() {
    if (!AgentManager.TEST_MODE) {
      addSyncListener(new LoggingAgentListener());
      addSyncListener(new ServerRefresherListener());
      addListener(new ServerApplicationRefresherListener());
      addListener(new LogFileRefreshListener());
    }
  }
  
  @SuppressFBWarnings(value = "LI_LAZY_INIT_STATIC", justification = "reset field once on application stop shouldn't cause any problems")
  public static void onApplicationStop() {
    if (shutdown) {
      return;
    }
    shutdown = true;
    syncListeners.clear();
    syncListeners = null;
    asyncListeners.clear();
    asyncListeners = null;
    AgentManager.shutdown();
  }

  public static void addSyncListener(AgentListener agentListener) {
    syncListeners.add(agentListener);
  }

  public static void addListener(AgentListener agentListener) {
    asyncListeners.add(agentListener);
  }

  /**
   * Removes only from the async set; a sync listener stays registered.
   */
  public static void removeListener(AgentListener agentListener) {
    asyncListeners.remove(agentListener);
  }
  
  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    invokeInternal(method, args, syncListeners, false);
    if (async) {
      invokeInternal(method, args, asyncListeners, true);
    } else {
      invokeInternal(method, args, asyncListeners, false);
    }
    return null;
  }

  private static void invokeInternal(final Method method, final Object[] args,
      Collection<AgentListener> listeners, boolean async) throws Exception {
    if (shutdown) {
      return;
    }
    
    // Iterates over a copy, so listeners added or removed meanwhile don't disturb the loop. Sync
    // calls wait on each promise in turn, giving strictly sequential execution; async calls submit
    // everything and return at once.
    for (AgentListener listener : new ArrayList<AgentListener>(listeners)) {
      ExecutorService es = async ? executor : syncExecutor;
      F.Promise<?> action = new ListenerActionInvoker<Object>(es, listener, method, args).now();
      if (!async) {
        // wait for synchronous operations
        action.get();
      }
    }
  }

}
