/*
 * Static command handlers that the remote session reaches through the Worker INSTANCE, which is
 * built from this class and two method names. Each handler forwards to the PublicDaemon stored by
 * setDaemon, so setDaemon must run before any command arrives. Handlers read their inputs from
 * Task.params and return plain strings, maps, lists or a file part instead of daemon types. The
 * lifecycle handlers turn IllegalStateException into TaskConflict, while the socket, routing and
 * log handlers let exceptions propagate unchanged.
 */
package com.talnolio.liverebel.daemon.impl.pub.remote;

import com.talnolio.liverebel.common.daemon.pub.LrBlockingStatus;
import com.talnolio.liverebel.common.daemon.pub.LrRoutingStatus;
import com.talnolio.liverebel.common.daemon.pub.PublicDaemon;
import com.talnolio.liverebel.common.daemon.pub.remote.StartRoutingBean;
import com.talnolio.liverebel.common.remote.IRemoteSession;
import com.talnolio.liverebel.common.remote.base.JsonUtils;
import com.talnolio.liverebel.common.remote.commands.BoundedFilePartSource;
import com.talnolio.liverebel.common.remote.commands.Task;
import com.talnolio.liverebel.common.remote.commands.TaskConflict;
import com.talnolio.liverebel.common.remote.commands.Worker;
import com.talnolio.liverebel.daemon.impl.Configuration;
import com.talnolio.liverebel.daemon.impl.log.DaemonLogFile;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.methods.multipart.PartSource;
import org.json.simple.JSONObject;

public class DaemonWorker {
  public static final Worker INSTANCE = new Worker(new Class[] {DaemonWorker.class}, new String[] {"dumpThreads", "downloadLogFile"});

  /**
   * Shared by every handler and null until setDaemon runs; it has no synchronization.
   */
  private static PublicDaemon daemon;

  public static String ping() {
    System.out.println("Ping received!");

    return "pong";
  }

  public static void setDaemon(PublicDaemon daemon) {
    DaemonWorker.daemon = daemon;
  }

  public static String getVersion() {
    return DaemonWorker.class.getPackage().getSpecificationVersion();
  }

  public static void setFailoverUrl(Task task, IRemoteSession session) throws Exception {
    Map params = task.params;
    String s = (String)params.get("url");
    URI url = s == null ? null : new URI(s);
    URI old = session.getFailoverUrl();
    // Nothing is changed when the new URL equals the current one, with two nulls counting as
    // equal, so the configuration is not saved again needlessly.
    if(old == null ? url == null : old.equals(url)) return;

    session.setFailoverUrl(url);
    Configuration conf = Configuration.getInstance();
    conf.setProperty("failoverNextServerHost", url == null ? null : url.getHost());
    conf.setProperty("failoverNextServerPort", url == null ? null : Integer.toString(url.getPort()));
    conf.save();
  }

  public static boolean isStarted() throws Exception {
    try {
      return daemon.isStarted();
    }
    catch (IllegalStateException e) {
      // The daemon's IllegalStateException becomes a TaskConflict carrying the same message; the
      // lifecycle handlers below repeat this pattern.
      throw new TaskConflict(e.getMessage());
    }
  }

  public static String dumpThreads() throws Exception {
    try {
      return daemon.dumpThreads();
    }
    catch (IllegalStateException e) {
      throw new TaskConflict(e.getMessage());
    }
  }

  public static void start() throws Exception {
    try {
      daemon.start();
    }
    catch (IllegalStateException e) {
      throw new TaskConflict(e.getMessage());
    }
  }

  public static void stop(Task task) throws Exception {
    // A missing timeout selects the untimed stop; a value that is not a Long fails this cast
    // before the daemon is touched.
    Long timeout = (Long)task.params.get("timeout");
    try {
      if(timeout == null) {
        daemon.stop();
      } else {
        daemon.stop(timeout.longValue());
      }
    }
    catch (IllegalStateException e) {
      throw new TaskConflict(e.getMessage());
    }
  }

  public static void kill() throws Exception {
    try {
      daemon.kill();
    }
    catch (IllegalStateException e) {
      throw new TaskConflict(e.getMessage());
    }
  }

  public static void restart(Task task) throws Exception {
    // Restart goes through this class's own stop and start, so it gets their conflict mapping; if
    // stop fails, start is skipped.
    stop(task);
    start();
  }

  public static void blockNewSockets() throws Exception {
    daemon.blockNewSockets();
  }

  public static void blockAllSockets() throws Exception {
    daemon.blockAllSockets();
  }

  public static void unblockSockets() throws Exception {
    daemon.unblockSockets();
  }

  public static String getSocketBlockingStatus() throws Exception {
    LrBlockingStatus status = daemon.getSocketBlockingStatus();
    // Sends the status label instead of the status object, or null when the daemon reports none.
    return status != null ? status.getLabel() : null;
  }

  public static String startAcceptingRouting(Task task) throws Exception {
    // The addr parameter is a JSON object that JsonUtils turns into an InetAddress; the returned
    // local API URL is sent back as a string.
    return daemon.startAcceptingRouting(JsonUtils.parseInetAddress((JSONObject)task.params.get("addr"))).toString();
  }

  public static void startRouting(Task task) throws Exception {
    // StartRoutingBean extracts the routes and the new private agent URL from the raw parameter
    // map.
    StartRoutingBean bean = new StartRoutingBean(task.params);
    daemon.startRouting(bean.getRoutes(), bean.getNewPrivateAgentUrl());
  }

  public static void forceStartRouting() throws Exception {
    daemon.forceStartRouting();
  }

  public static void stopAcceptingRouting(Task task) throws Exception {
    daemon.stopAcceptingRouting(JsonUtils.parseInetAddress((JSONObject)task.params.get("addr")));
  }

  public static void stopRouting() throws Exception {
    daemon.stopRouting();
  }

  public static void forceStopRouting() throws Exception {
    daemon.forceStopRouting();
  }

  public static String getRoutingStatus() throws Exception {
    LrRoutingStatus status = daemon.getRoutingStatus();
    return status != null ? status.getLabel() : null;
  }

  public static Object getLogFiles() throws Exception {
    List result = new ArrayList();

    Collection logFiles = daemon.getAllLogFiles();
    for(Iterator it = logFiles.iterator(); it.hasNext();) {
      DaemonLogFile logFile = (DaemonLogFile)it.next();
      // Each DaemonLogFile is flattened into a plain map by get, so the result holds only maps.
      result.add(get(logFile));
    }

    return result;
  }

  private static Map get(DaemonLogFile file) {
    Map result = new HashMap();
    result.put("id", file.getId());
    // started is always present; finished appears only for inactive files and holds their
    // lastModified time.
    result.put("started", new Long(file.logStarted));
    if(!file.active) {
      result.put("finished", new Long(file.lastModified));
    }
    result.put("active", file.active);

    return result;
  }

  public static PartSource downloadLogFile(Task task) throws Exception {
    String id = (String)task.params.get("id");
    // Checks run in order: id, then offset presence, then its sign, then the file lookup. Each
    // failure is reported as a TaskConflict with its own message.
    if(id == null) throw new TaskConflict("Id must be provided.");

    Long offset = (Long)task.params.get("offset");
    if(offset == null) throw new TaskConflict("Offset must be provided.");
    // Zero is accepted and means the start of the file; only the sign is checked, so an offset
    // past the end passes through unchanged.
    if(offset.longValue() < 0) throw new TaskConflict("Offset must be non-negative.");

    File file = daemon.getLogFile(id);

    if(file == null) {
      throw new TaskConflict("Unknown log file '" + id + "'.");
    }

    return new BoundedFilePartSource(file, offset.longValue());
  }
}
