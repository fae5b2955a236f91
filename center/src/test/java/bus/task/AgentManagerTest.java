package bus.task;

import static org.junit.Assert.*;

import models.util.Conflict;

import org.junit.After;
import org.junit.Test;

public class AgentManagerTest {

  @After
  public void closeAll() {
    AgentManager.shutdown();
  }

  private static AgentInfo agent(String id) {
    AgentInfo info = new AgentInfo();
    info.id = id;
    return info;
  }

  @Test(timeout = 10000)
  public void agentsAndDaemonsAreOnlineFromConnectUntilClose() throws Exception {
    AgentManager.connectAgent(agent("s1"));
    DaemonInfo daemon = new DaemonInfo();
    daemon.id = "s1_daemon";
    AgentManager.connectDaemon(daemon);
    AgentManager.assumeOnline("s1");
    new AgentManager.InactivityChecker().doJob();
    assertTrue("a new connection has a minute to poll", AgentManager.isConnected("s1"));
    assertFalse(AgentManager.getAgent("s1").isDaemon());
    assertTrue(AgentManager.getAgent("s1_daemon").isDaemon());
    assertEquals("s1", AgentManager.getAgentId("s1_daemon"));
    assertEquals("s1", AgentManager.getAgentId("s1"));

    // connecting again replaces the queue; a poll of the old one fails
    WaitForTask old = AgentManager.getAgent("s1");
    AgentManager.connectAgent(agent("s1"));
    assertNotSame(old, AgentManager.getAgent("s1"));
    assertEquals("s1 connected again.", old.doJobWithResult().asException().getMessage());

    // closing fails the unanswered commands of that agent alone
    RemoteTask task = new RemoteTask("s1", "getApplications");
    RemoteTask daemonTask = new RemoteTask("s1_daemon", "start");
    TaskManager.prepare(task);
    TaskManager.prepare(daemonTask);
    AgentManager.queue(task);
    AgentManager.queue(daemonTask);
    AgentManager.closeAgent("s1", "s1 stopped polling.");
    assertFalse(AgentManager.isConnected("s1"));
    assertTrue(AgentManager.isConnected("s1_daemon"));
    try {
      TaskManager.getResult(task);
      fail();
    } catch (ConnectException e) {
      assertEquals("s1 stopped polling.", e.getMessage());
    }
    TaskManager.setResult(daemonTask.id, "done");
    assertEquals("done", TaskManager.getResult(daemonTask));
    try {
      AgentManager.assumeOnline("s1");
      fail();
    } catch (Conflict e) {
      assertEquals("Agent s1 is not connected.", e.getMessage());
    }
    try {
      AgentManager.closeAgent("s1", "again");
      fail();
    } catch (ConnectException expected) {
    }
  }

  @Test(timeout = 10000)
  public void aCommandForAnAgentThatIsNotConnectedFailsAtOnce() {
    RemoteTask task = new RemoteTask("nobody", "getSystemEnvironment");
    TaskManager.prepare(task);
    AgentManager.queue(task);
    try {
      TaskManager.getResult(task);
      fail();
    } catch (ConnectException e) {
      assertEquals("Agent nobody is not connected.", e.getMessage());
    }
  }

  @Test(timeout = 10000)
  public void thePollQueueHandsOutTasksInOrderAndOnlyItsFailureOnceClosed() throws Exception {
    final WaitForTask queue = new WaitForTask("s2");
    RemoteTask first = new RemoteTask("s2", "stop");
    RemoteTask second = new RemoteTask("s2", "start");
    queue.add(first);
    queue.add(second);
    assertSame(first, queue.doJobWithResult());
    assertEquals(first.id, queue.getLastTaskId());
    assertTrue("active for a minute after a poll", queue.isActive());

    // a second poll while one waits (two servers with one id) fails at once
    final PollResult[] polled = new PollResult[1];
    assertSame(second, queue.doJobWithResult());
    Thread poll = new Thread() {
      public void run() {
        try {
          polled[0] = queue.doJobWithResult();
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    };
    poll.start();
    while (!queue.isPolling()) {
      Thread.sleep(10);
    }
    assertEquals("Multiple servers are using same ID.", queue.doJobWithResult().asException().getMessage());
    RemoteTask third = new RemoteTask("s2", "kill");
    queue.add(third);
    poll.join();
    assertSame(third, polled[0]);

    queue.add(new RemoteTask("s2", "dropped"));
    queue.close(new ConnectException("s2 closed the connection."));
    assertEquals("s2 closed the connection.", queue.doJobWithResult().asException().getMessage());
    try {
      queue.add(first);
      fail();
    } catch (Conflict e) {
      assertEquals("Task queue is closed.", e.getMessage());
    }
  }
}
