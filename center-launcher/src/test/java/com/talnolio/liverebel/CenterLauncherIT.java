package com.talnolio.liverebel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The launcher jar's jobs: start, the PID check, the stop argument, a taken port. */
public class CenterLauncherIT {

  private static Center center;

  @BeforeClass
  public static void startCenter() throws Exception {
    center = Center.start("launcher");
  }

  @AfterClass
  public static void stopCenter() throws Exception {
    if (center != null) {
      center.stop();
    }
  }

  @Test
  public void startsOverHttpsAndWritesItsPid() throws Exception {
    assertTrue(center.get("/").statusCode() < 500);
    assertTrue(center.console().contains("*** Starting LiveRebel Command Center on port " + center.port));
    String pid = new String(Files.readAllBytes(new File(center.home, "data/center.pid").toPath()), "UTF-8");
    assertEquals(String.valueOf(center.pid()), pid);
  }

  @Test
  public void secondStartIsRefusedWhileTheFirstRuns() throws Exception {
    Process second = center.launch();
    assertTrue(second.waitFor(60, TimeUnit.SECONDS));
    assertEquals(1, second.exitValue());
    assertTrue(center.console().contains("already started in another process with PID " + center.pid()));
    assertTrue(center.get("/").statusCode() < 500);
  }

  @Test
  public void stopArgumentStartsNothing() throws Exception {
    Center other = new Center("stop");
    Process stop = other.launch("stop");
    assertTrue(stop.waitFor(60, TimeUnit.SECONDS));
    assertEquals(0, stop.exitValue());
    assertFalse(new File(other.home, "data/center.pid").exists());
  }

  @Test
  public void takenPortIsReported() throws Exception {
    Center other = new Center("taken-port");
    try (ServerSocket taken = new ServerSocket(other.port, 1, InetAddress.getLoopbackAddress())) {
      Process process = other.launch();
      try {
        long end = System.currentTimeMillis() + 60000;
        while (!other.console().contains("Failed to start LiveRebel Command Center.")
            && System.currentTimeMillis() < end) {
          Thread.sleep(200);
        }
        assertTrue(other.console().contains("ERROR! Port " + other.port + " is already used"));
        assertFalse(other.console().contains("*** Starting"));
      } finally {
        process.destroy();
        process.waitFor();
      }
    }
  }
}
