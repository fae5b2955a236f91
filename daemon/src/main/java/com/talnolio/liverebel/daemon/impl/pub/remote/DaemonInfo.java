/*
 * Gathers the daemon's id, process state and listening sockets into a Map for the remote command
 * session. Its three collaborators are injected through setters and must all be set before getId
 * or getInfo runs, since both dereference them without null checks. getInfo(true) also adds
 * version, build and name details and feeds session initialization. getInfo(false) carries only
 * id, state and sockets and feeds update pushes.
 */
package com.talnolio.liverebel.daemon.impl.pub.remote;

import com.talnolio.liverebel.daemon.impl.process.ProcessHandler;
import com.talnolio.liverebel.daemon.impl.process.State;
import com.talnolio.liverebel.daemon.impl.socket.LrServerSocket;
import com.talnolio.liverebel.daemon.impl.socket.LrServerSocketManager;
import com.talnolio.liverebel.daemon.impl.util.JvmId;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

public class DaemonInfo {
  private JvmId jvmId;
  /**
   * Read from the jar manifest through Package; null when the manifest does not declare it.
   */
  private String version = getClass().getPackage().getSpecificationVersion();
  private String versionTimestamp = getClass().getPackage().getImplementationVersion();
  private ProcessHandler processHandler;
  private LrServerSocketManager socketManager;

  public void setJvmId(JvmId jvmId) {
    this.jvmId = jvmId;
  }

  public void setProcessHandler(ProcessHandler processHandler) {
    this.processHandler = processHandler;
  }

  public void setSocketManager(LrServerSocketManager socketManager) {
    this.socketManager = socketManager;
  }

  public String getId() {
    return jvmId.getDaemonId();
  }

  public ProcessHandler getProcessHandler() {
    return processHandler;
  }

  public LrServerSocketManager getSocketManager() {
    return socketManager;
  }

  public Map getInfo(boolean init) {
    Map result = new HashMap();
    result.put("id", getId());

    if(init) {
      result.put("version", version);
      result.put("versionTimestamp", versionTimestamp);
      result.put("name", jvmId.getName());
    }

    State state = processHandler.getState();
    result.put("state", state.getValue());
    // A reason is added only for failed states, so receivers must treat it as optional.
    if(state.isFailed()) {
      result.put("reason", state.getReason());
    }

    Map sm = socketManager.getServerSockets();
    Collection serverSockets = sm.values();
    List sockets = new LinkedList();
    // Iterating the values view holds the map's own monitor, which protects the loop only from
    // writers that lock the same map.
    synchronized (sm) {
      for(Iterator it = serverSockets.iterator(); it.hasNext();) {
        LrServerSocket ss = (LrServerSocket)it.next();
        JSONObject socket = new JSONObject();
        // getHostName may perform a reverse DNS lookup while the map lock is held.
        socket.put("hostname", ss.getInetAddress().getHostName());
        socket.put("hostaddress", ss.getInetAddress().getHostAddress());
        socket.put("port", new Integer(ss.getLocalPort()));
        sockets.add(socket);
      }
    }
    result.put("sockets", sockets);

    return result;
  }
}
