/*
 * Runs a long-poll loop on a session's connection. Each pass initializes the session if needed and
 * requests the poll path with the session id and the last task id. It then parses the JSON reply
 * into a Task and starts a low-priority thread that hands the task to the worker. Failures are
 * sorted by type to decide between failover, session invalidation or a plain retry after a
 * five-second pause. stop() sets a volatile flag that the loop checks, and it interrupts the
 * worker threads tracked in a synchronized set.
 */
package com.talnolio.liverebel.common.remote;

import com.talnolio.liverebel.common.remote.commands.InvalidTaskException;
import com.talnolio.liverebel.common.remote.commands.Task;
import com.talnolio.liverebel.common.remote.commands.Worker;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Polls the server for commands and hands them over to the worker.
 */
public class RemotePolling implements Runnable {

  private static final Logger log = LoggerFactory.getLogger(RemotePolling.class);
  private static final int WAIT_BEFORE_RETRY = 5 * 1000;
  private static final int MAX_RETRY_COUNT = 2;
  private final IRemoteSession session;
  private final Worker worker;
  private volatile boolean stopped;
  /**
   * Id of the most recently parsed task, sent as the last parameter. It is reset to null whenever
   * initialize() reports true.
   */
  private Long lastTaskId;
  private final String pollPath;
  /**
   * Counts registered errors since the last failover. A successful poll does not reset it, so any
   * two counted errors trigger a failover, even if they are far apart.
   */
  private int retryCount;
  private Collection workerThreads;

  public RemotePolling(IRemoteSession session, Worker worker) {
    this(session, worker, "/commandcenter/longpoll");
  }

  public RemotePolling(IRemoteSession session, Worker worker, String pollPath) {
    // Synchronized because worker threads remove themselves from this set while the polling thread
    // adds to it or copies it.
    this.workerThreads = Collections.synchronizedCollection(new HashSet());
    this.stopped = false;
    this.session = session;
    this.worker = worker;
    this.pollPath = pollPath;
  }

  public IRemoteSession getSession() {
    return session;
  }

  public void run() {
    // Anything thrown by a pass, including an interrupted retry sleep, is caught here so that only
    // the stopped flag ends the loop.
    while (!stopped) {
      try {
        manageConnection();
      } catch (Throwable t) {
        log.debug("Error occured:", t);
      }
    }
    log.debug("Stopped remote polling");
  }

  /**
   * Safely stops the thread.
   */
  public void stop() {
    if (stopped) {
      return;
    }
    // The flag is set before interrupting so that a request failing because of the shutdown
    // returns quietly from manageConnection.
    stopped = true;
    worker.stop();
    interrupt();
  }

  /**
   * Polls the server once for a command and handles it. On failure waits before the next attempt.
   */
  private void manageConnection() throws Exception {
    String result = null;
    try {
      if (session.initialize()) {
        lastTaskId = null;
      }

      // With session id abc and last task 42, the request is
      // /commandcenter/longpoll?id=abc&last=42. The id is not URL-encoded.
      String uri = pollPath + "?id=" + session.getId();
      if (lastTaskId != null) {
        uri += "&last=" + lastTaskId;
      }
      result = session.getConnection().get(uri);

      handleCommand(result);

    } catch (Throwable t) {
      // After stop() the failure is expected, so it is neither logged nor followed by the pause.
      if (stopped) {
        return;
      }

      if (t instanceof RemoteError) {
        RemoteError e = (RemoteError) t;
        log.debug("Executing '{}' failed with status code {}: {}", new Object[] { e.getURL(), new Integer(e.getStatus()), e.getMessage() });
        // A 204 reply goes straight to failover and does not add to retryCount.
        if (e.getStatus() == 204) {
          reinit();
        }

      } else if (t instanceof ParseException) {
        // Parse errors and invalid tasks are only logged and do not count toward failover.
        log.debug("Unable to read console response '{}': {}", result, t.getMessage());

      } else if (t instanceof InvalidTaskException) {
        log.debug("Unable to read console response '{}': {}", result, t.getMessage());

      } else if (t instanceof UnauthorizedException) {
        log.debug(t.getMessage());
        // The session is invalidated before the error is counted, so the next pass must initialize
        // it again.
        session.invalidate();
        registerError();

      } else if (t instanceof ConnectException) {
        log.debug(t.getMessage());
        registerError();

      } else {
        log.debug("Error occured", t);
        registerError();
      }

      // Every failure path except shutdown waits five seconds, including those that do not count.
      Thread.sleep(WAIT_BEFORE_RETRY);
    }
  }

  private void registerError() {
    retryCount++;
    // With MAX_RETRY_COUNT at 2, the second counted error fails over and the count starts again at
    // zero.
    if (retryCount >= MAX_RETRY_COUNT) {
      retryCount = 0;
      reinit();
    }
  }

  private void reinit() {
    session.failOver();
  }

  private void handleCommand(String json) throws Exception {
    JSONObject obj = (JSONObject) new JSONParser().parse(new StringReader(json));
    final Task task = new Task(obj);
    // The id is recorded before the nop check, so no-op replies also move the last parameter
    // forward.
    this.lastTaskId = new Long(task.id);

    if ("nop".equals(task.command)) {// no operation command
      log.trace("NOP command was received.");
      return;
    }

    final RemotePolling self = this;

    Thread thread = new Thread() {
      public void run() {
        try {
          worker.execute(task, self.session);
        } finally {
          // Removal runs in finally, so a thread leaves the set even when the worker throws.
          workerThreads.remove(this);
        }
      }

    };
    thread.setPriority(Thread.MIN_PRIORITY);
    // The thread is added before start(), so its own removal can never come before the add.
    workerThreads.add(thread);
    thread.start();
  }

  private void interrupt() {
    // Iterates over a snapshot, because worker threads may remove themselves from the live set
    // during this loop.
    List threads = new ArrayList(Arrays.asList(workerThreads.toArray()));
    Iterator it = threads.iterator();
    while (it.hasNext()) {
      Thread thread = (Thread) it.next();
      log.debug("Interrupting worker {}", thread);
      thread.interrupt();
    }
  }
}
