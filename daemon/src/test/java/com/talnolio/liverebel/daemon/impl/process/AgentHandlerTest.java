package com.talnolio.liverebel.daemon.impl.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talnolio.liverebel.daemon.impl.log.LogStdOutHandler;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class AgentHandlerTest {
  static {
    System.setProperty("liverebel.heartbeat.timeout", "300");
  }

  private static ProcessCommand sleep() {
    return new ProcessCommand(new String[] {"sleep", "60"});
  }

  private static CompletableFuture<Void> startAsync(ProcessHandler h) {
    return CompletableFuture.runAsync(() -> {
      try {
        h.start();
      } catch (Exception e) {
        throw new CompletionException(e);
      }
    });
  }

  private static void awaitState(ProcessHandler h, String state) throws InterruptedException {
    for (int i = 0; i < 100 && !h.getState().getValue().equals(state); i++) {
      Thread.sleep(50);
    }
    assertEquals(state, h.getState().getValue());
  }

  @Test
  public void startsRunningOnlyWhenTheAgentSaysSo() throws Exception {
    AgentHandler h = new AgentHandler(sleep(), null, new LogStdOutHandler());
    CompletableFuture<Void> started = startAsync(h);
    awaitState(h, "STARTING");
    h.setRunning();
    started.get(10, TimeUnit.SECONDS);
    assertTrue(h.isRunning());
    try {
      h.start();
      fail();
    } catch (IllegalStateException e) {
      assertEquals("Already started.", e.getMessage());
    }
    // a late running signal does not undo a stop
    h.setStopping();
    h.setRunning();
    assertEquals("STOPPING", h.getState().getValue());
    h.stop(5000);
    h.setStopping();
    assertTrue(h.isStopped());

    // a failure reported while starting fails the start and stops the process
    started = startAsync(h);
    awaitState(h, "STARTING");
    h.setFailed("no deploy");
    try {
      started.get(10, TimeUnit.SECONDS);
      fail();
    } catch (ExecutionException e) {
      assertEquals("no deploy", e.getCause().getMessage());
    }
    assertTrue(h.isStopped());
  }

  @Test
  public void failsAndStopsAServerWhoseHeartStops() throws Exception {
    ProcessHandler h = new ProcessHandler(sleep(), null, new LogStdOutHandler());
    h.getStrategy().setAutoRestartOnFail(false);
    HeartBeatTracker tracker = new HeartBeatTracker();
    tracker.setProcessHandler(h);
    h.addListener(tracker);
    h.start();
    for (int i = 0; i < 10; i++) {
      Thread.sleep(100);
      tracker.beat();
    }
    assertTrue(h.isRunning());
    awaitState(h, "SHUTDOWN");
  }
}
