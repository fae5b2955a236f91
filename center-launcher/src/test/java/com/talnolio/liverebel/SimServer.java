package com.talnolio.liverebel;

import com.talnolio.liverebel.common.remote.BaseRemoteSession;
import com.talnolio.liverebel.common.remote.BetterRemote;
import com.talnolio.liverebel.common.remote.ConnectException;
import com.talnolio.liverebel.common.remote.IRemoteSession;
import com.talnolio.liverebel.common.remote.RemotePushing;
import com.talnolio.liverebel.common.remote.commands.Task;
import com.talnolio.liverebel.common.remote.commands.Worker;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test stand-in for an agent, or for a daemon (an id ending in "_daemon"), that connects to a
 * Center through the daemon's own client code (BaseRemoteSession: init, long-poll, Worker,
 * pushing). It answers getApplications with the test's list, getSystemEnvironment with this JVM's
 * environment (as the agent does) and, as a daemon, start by reporting its server running.
 */
public class SimServer extends BaseRemoteSession {

  private static final Worker WORKER = new Worker(new Class[] {Commands.class}, new String[0]);

  /** What init sends, besides the id: name, and for a daemon state and sockets. */
  public final Map<String, Object> info = new HashMap<>();
  public final List<Map<String, Object>> applications = new ArrayList<>();
  /** The commands received, in order. */
  public final List<String> commands = new CopyOnWriteArrayList<>();
  private volatile boolean stopped;

  /** Connects at once; state is null for an agent. */
  public SimServer(Center center, String id, String name, String state) {
    super(id, new BetterRemote(id, URI.create(center.url("")), null, 90000, true));
    info.put("name", name);
    if (state != null) {
      info.put("state", state);
      info.put("sockets", new ArrayList<>());
    }
    start();
  }

  /** Disconnects as a stopping server does, and connects no more. */
  public void stop() {
    stopped = true;
    invalidate();
    getConnection().get("/commandcenter/close?id=" + getId());
  }

  @Override
  public synchronized boolean initialize() {
    if (stopped) {
      throw new ConnectException(getId() + " is stopped");
    }
    return super.initialize();
  }

  protected Worker createWorker() {
    return WORKER;
  }

  protected RemotePushing createRemotePushing() {
    return new Pushing(this);
  }

  /** Sends an event to /comSatStation/&lt;method&gt;, as the agent's and daemon's pushing do. */
  public void push(String method, Object body) {
    ((Pushing) getRemotePushing()).push(method, body);
  }

  private static class Pushing extends RemotePushing {
    Pushing(IRemoteSession session) {
      super(session);
    }

    void push(String method, Object body) {
      execute(method, body);
    }
  }

  protected String getInitUri() {
    return getId().endsWith("_daemon") ? "/commandcenter/initDaemon" : "/commandcenter/init";
  }

  protected Map getInitParams() {
    return new HashMap<>(info);
  }

  static class Commands {
    private static SimServer received(Task task, IRemoteSession session) {
      SimServer sim = (SimServer) session;
      sim.commands.add(task.command);
      return sim;
    }

    public static Object getApplications(Task task, IRemoteSession session) {
      return received(task, session).applications;
    }

    public static Object getSystemEnvironment(Task task, IRemoteSession session) {
      received(task, session);
      return System.getenv();
    }

    public static void start(Task task, IRemoteSession session) throws Exception {
      SimServer sim = received(task, session);
      sim.info.put("state", "RUNNING");
      Map<String, Object> update = new HashMap<>(sim.info);
      update.put("id", sim.getId());
      sim.push("onDaemonUpdate", update);
    }
  }
}
