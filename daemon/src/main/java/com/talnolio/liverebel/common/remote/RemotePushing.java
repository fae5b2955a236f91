/*
 * Queues outgoing messages, and one consumer thread running run() posts them in order as JSON to
 * paths under /comSatStation/ on the session's connection. The same queue carries control items. A
 * pause item blocks the consumer until onInitSuccess() resumes it. A flush item lets a caller wait
 * until everything queued before it has been handled. Messages are accepted only from beforeInit()
 * until the next init failure or disconnect. The constructor queues a pause, so nothing is sent
 * before the first successful init.
 */
package com.talnolio.liverebel.common.remote;

import edu.emory.mathcs.backport.java.util.concurrent.BlockingQueue;
import edu.emory.mathcs.backport.java.util.concurrent.LinkedBlockingQueue;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages sending messages to the server.
 */
public class RemotePushing implements Runnable {

  private static final Logger log = LoggerFactory.getLogger(RemotePushing.class);
  private static final long DEFAULT_FLUSH_TIMEOUT = 30 * 1000;
  private final IRemoteSession session;
  private final BlockingQueue events;
  private final String id;
  private boolean acceptEvents;
  private PauseEvent pause;

  protected RemotePushing(IRemoteSession session) {
    this.events = new LinkedBlockingQueue();
    this.id = session.getId();
    this.session = session;
    // Initial pause: the consumer blocks on it until the first successful init.
    this.pause = pause();
  }

  protected void execute(String method) {
    execute(method, null, null);
  }

  protected void execute(String method, Object body) {
    execute(method, null, body);
  }

  protected void execute(String method, Map params, Object body) {
    executeInternal(method, params, body);
  }

  private synchronized void executeInternal(String method, Map params, Object body) {
    // While not accepting, events are dropped silently. Calls made before beforeInit() or after a
    // failure are lost.
    if (acceptEvents == false) {
      return;
    }
    events.add(new Event(method, params, body));
  }

  public synchronized void beforeInit() {
    this.acceptEvents = true;
  }

  public synchronized void onInitSuccess() {
    // Resuming releases a consumer blocked in the pause, or turns it into a no-op if it has not
    // been reached yet. Clearing the field lets onDisconnect() queue a fresh pause.
    if (pause != null) {
      pause.resume();
      pause = null;
    }
  }

  public synchronized void onInitFailure() {
    this.acceptEvents = false;
    // Discards pending items, including queued flush items. Their waiters then reach their timeout
    // and get false.
    events.clear();
  }

  public synchronized void onDisconnect() {
    onInitFailure();

    if (pause == null) {
      // At most one pause is tracked; a second disconnect before init succeeds adds no further
      // pause.
      pause = pause();
    }
  }

  private PauseEvent pause() {
    log.debug("Adding a pause.");
    PauseEvent event = new PauseEvent();
    events.add(event);
    return event;
  }

  public void flush() throws InterruptedException {
    flush(DEFAULT_FLUSH_TIMEOUT);
  }

  public boolean flush(long timeout) throws InterruptedException {
    return flushInternal(timeout);
  }

  private boolean flushInternal(long timeout) throws InterruptedException {
    FlushEvent event = addFlushEvent();
    // When not accepting there is nothing to wait for, so flush reports success at once.
    if (event == null) {
      return true;
    }

    log.debug("Waiting until current events have been sent...");
    // With the default of 30000 ms, this returns false if the consumer has not reached the item
    // within 30 seconds, for example while it is held by a pause.
    boolean result = event.waitFor(timeout);
    if (result) {
      log.debug("Finished waiting.");
    } else {
      log.debug("Cancelled waiting.");
    }
    return result;
  }

  private synchronized FlushEvent addFlushEvent() {
    if (acceptEvents == false) {
      return null;
    }
    FlushEvent event = new FlushEvent();
    events.add(event);
    return event;
  }

  public void run() {
    log.debug("Started remote pushing");
    while (true) {
      try {
        // take() blocks until an item exists. Items run on this thread in queue order, so a slow
        // post or a pause holds back everything behind it.
        Runnable event = (Runnable) events.take();
        event.run();
      } catch (InterruptedException e) {
        log.error("Interrupted:", e);
        // Interruption is the only way out of this loop.
        break;
      }
    }
    log.debug("Stopped remote pushing");
  }

  private class Event implements Runnable {

    private static final int MAX_TRIES = 5;
    private final String method;
    private final Map params;
    private final Object body;

    public Event(String method, Map params, Object body) {
      // Copies the caller's map so that adding agentId at send time changes only this copy.
      this.params = new HashMap();
      this.method = method;
      if (params != null) {
        this.params.putAll(params);
      }
      this.body = body;
    }

    public void run() {
      // The agent id is the session id captured when this pusher was built.
      params.put("agentId", id);
      if (body != null) {
        log.debug("Sending event {} {}", method, body);
      } else {
        log.debug("Sending event {}", method);
      }

      String uri = "/comSatStation/" + method;
      String jsonBody = (body != null) ? JSONValue.toJSONString(body) : null;
      try {
        session.getConnection().post(uri, params, jsonBody);
      } catch (Throwable t) {
        // A failed post is logged, unless acceptance has been switched off, and the event is then
        // dropped. It is not queued again.
        if (acceptEvents == false) {
          return;
        }

        if (t instanceof RemoteError) {
          RemoteError e = (RemoteError) t;
          log.debug("Executing '" + e.getURL() + "' failed with status code " + e.getStatus() + ": "
                    + e.getMessage());
        } else if (t instanceof ConnectException) {
          log.error("Failed: {}", t.getMessage());
        } else {
          log.error("Failed:", t);
        }
      }
    }

  }

  private static class PauseEvent implements Runnable {

    private boolean finished;

    public synchronized void run() {
      if (finished) {
        return;
      }
      try {
        // wait() releases this monitor, so resume() can get in, set finished and wake the
        // consumer. The check above covers a resume that came before the consumer reached this
        // item.
        wait();
      } catch (InterruptedException e) {
        log.error("Interrupted:", e);
        // Restoring the interrupt flag makes the consumer's next take() throw, which ends run().
        Thread.currentThread().interrupt();
        return;
      }
      log.debug("Resumed.");
    }

    public synchronized void resume() {
      this.finished = true;
      notifyAll();
    }
  }

  private static class FlushEvent implements Runnable {

    private boolean finished;

    public synchronized void run() {
      this.finished = true;
      notifyAll();
    }

    public synchronized boolean waitFor(long timeout) throws InterruptedException {
      // Waits only when not yet finished. Returning the flag instead of true means a timeout
      // yields false.
      if (finished == false) {
        wait(timeout);
      }

      return finished;
    }
  }

}
