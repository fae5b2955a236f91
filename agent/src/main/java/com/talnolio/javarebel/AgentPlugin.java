package com.talnolio.javarebel;

import com.talnolio.liverebel.common.agent.priv.remote.PrivateAgentHttpExporter;
import com.talnolio.liverebel.common.daemon.priv.PrivateDaemon;
import com.talnolio.liverebel.common.util.PropertyManager;

import java.util.Timer;
import java.util.TimerTask;

import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.ServerIntegrationFactory;
import org.zeroturnaround.javarebel.ServerListener;

/**
 * The agent's plug-in. Under a daemon (liverebel.daemon.url) it hands the server sockets bound on
 * liverebel.socket.addresses over to the daemon, tells the daemon where its private API is, beats
 * the heart and reports the server running. Unless liverebel.offline is true it also runs the
 * Command Center's commands.
 */
public class AgentPlugin implements Plugin, ServerListener {

  public static final String SOCKET_ADDRESSES = "liverebel.socket.addresses";

  private static final long HEARTBEAT_PERIOD = 5000;

  private static final Logger log = LoggerFactory.getInstance().prefix("LiveRebel: ");

  private final Timer timer = new Timer("LiveRebel agent", true);

  public void preinit() {
    LoggingConfig.init();
    if (AgentInfo.isEnabled()) {
      Integration integration = IntegrationFactory.getInstance();
      integration.addIntegrationProcessor("java.net.ServerSocket", new ServerSocketProcessor());
      integration.addIntegrationProcessor("sun.nio.ch.ServerSocketChannelImpl", new ServerSocketProcessor("implCloseSelectableChannel",
          new String[0], new String[0], new String[] {"getLocalAddress", "localAddress"}));
      integration.addIntegrationProcessor("java.net.Socket", new SocketBindProcessor());
      integration.addIntegrationProcessor("sun.nio.ch.SocketChannelImpl", new SocketImplProcessor());
      addAddresses(PropertyManager.getProperty(SOCKET_ADDRESSES));
    }
    // Started on a timer thread, so the server does not wait for the agent's own connections.
    timer.schedule(new TimerTask() {
      public void run() {
        start();
      }
    }, 0);
  }

  /**
   * A comma-separated list of "port" (every address) or "host:port".
   */
  static void addAddresses(String addresses) {
    if (addresses == null) return;
    String[] list = addresses.split(",");
    for (int i = 0; i < list.length; i++) {
      String address = list[i].trim();
      if (address.length() == 0) continue;
      int colon = address.lastIndexOf(':');
      String host = colon < 0 ? null : address.substring(0, colon);
      SocketAddressFilter.addAddress(host, Integer.parseInt(address.substring(colon + 1)));
    }
  }

  private void start() {
    try {
      PrivateDaemon daemon = RemoteSocketClient.getDaemon();
      if (daemon != null) {
        PrivateAgentHttpExporter exporter = new PrivateAgentHttpExporter(AgentInfo.getAgentAddress().getHostAddress(), new PrivateAgentImpl());
        exporter.start();
        daemon.callMeAt(exporter.getLocalURL());
      }
      timer.schedule(new TimerTask() {
        public void run() {
          heartbeat();
        }
      }, 0, HEARTBEAT_PERIOD);
      if (!PropertyManager.getBoolean("liverebel.offline")) {
        new AgentRemoteSession().start();
      }
      // Registered last, so a server that is already running is reported after callMeAt.
      ServerIntegrationFactory.getInstance().addServerListener(this);
    } catch (Throwable t) {
      log.errorEcho(t);
    }
  }

  /**
   * Also looks for applications the server has started since.
   */
  private void heartbeat() {
    try {
      PrivateDaemon daemon = RemoteSocketClient.getDaemon();
      if (daemon != null) daemon.heartbeat();
      ApplicationRegistry.refresh();
    } catch (Throwable t) {
      log.error(t);
    }
  }

  public void serverInit(String name, String variant) {
    AgentInfo.setServer(name, variant);
  }

  /**
   * The daemon holds the handed-over sockets blocked until the server is reported running.
   */
  public void serverRunning() {
    try {
      PrivateDaemon daemon = RemoteSocketClient.getDaemon();
      if (daemon != null) {
        daemon.serverReady(AgentInfo.getServerName(), AgentInfo.getServerVersion());
        daemon.setStateRunning();
      }
      AgentRemotePushing.fire("onServerUpdate", AgentInfo.getInfo());
    } catch (Throwable t) {
      log.errorEcho(t);
    }
  }
}
