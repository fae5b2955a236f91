/*
 * Exposes the daemon's private API over HTTP by handing LrHttpExporter, under the name "api", a
 * table that maps request paths to handler objects. Ten of the eleven paths are served by handlers
 * that wrap the PrivateDaemon: callbacks, heartbeats, restart and state changes, and server socket
 * bind, activate and close. Only /acceptedSocket goes to a handler wrapping the PrivateAgent. Both
 * constructors build the table through the same static factory, so every exporter starts with the
 * same routes.
 */
package com.talnolio.liverebel.daemon.impl;

import com.talnolio.liverebel.common.agent.priv.PrivateAgent;
import com.talnolio.liverebel.common.agent.priv.remote.RemotePrivateAgentConstants;
import com.talnolio.liverebel.common.agent.priv.remote.handlers.AcceptedSocketHandler;
import com.talnolio.liverebel.common.daemon.priv.PrivateDaemon;
import com.talnolio.liverebel.common.daemon.priv.remote.RemotePrivateDaemonConstants;
import com.talnolio.liverebel.common.remote.base.LrHttpExporter;
import com.talnolio.liverebel.daemon.impl.priv.remote.handlers.ActivateServerSocketHandler;
import com.talnolio.liverebel.daemon.impl.priv.remote.handlers.BindServerSocketHandler;
import com.talnolio.liverebel.daemon.impl.priv.remote.handlers.CallMeAtHandler;
import com.talnolio.liverebel.daemon.impl.priv.remote.handlers.CloseServerSocketHandler;
import com.talnolio.liverebel.daemon.impl.priv.remote.handlers.HeartbeatHandler;
import com.talnolio.liverebel.daemon.impl.priv.remote.handlers.RestartMeHandler;
import com.talnolio.liverebel.daemon.impl.priv.remote.handlers.ServerReadyHandler;
import com.talnolio.liverebel.daemon.impl.priv.remote.handlers.SetStateFailedHandler;
import com.talnolio.liverebel.daemon.impl.priv.remote.handlers.SetStateRunningHandler;
import com.talnolio.liverebel.daemon.impl.priv.remote.handlers.SetStateStoppingHandler;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ApiHttpExporter extends LrHttpExporter implements RemotePrivateDaemonConstants, RemotePrivateAgentConstants {

    /**
     * Constructor without a bind host.
     * 
     * @param privateDaemon
     *            private daemon instance
     * @param privateAgent
     *            private agent instance
     * @param externalHost
     *            external hostname
     */
    public ApiHttpExporter(PrivateDaemon privateDaemon, PrivateAgent privateAgent, String externalHost) {
        // Passes null as the bind host, which leaves its meaning to LrHttpExporter;
        // DaemonRunnerImpl uses this form with the JVM id name as the external host.
        this(privateDaemon, privateAgent, null, externalHost);
    }

    /**
     * Full constructor.
     * 
     * @param privateDaemon
     *            private daemon instance
     * @param privateAgent
     *            private agent instance
     * @param bindHost
     *            hostname to bind to
     * @param externalHost
     *            external hostname to advertise to
     */
    public ApiHttpExporter(PrivateDaemon privateDaemon, PrivateAgent privateAgent, String bindHost, String externalHost) {
        // The handler map is built in a static method because nothing may run on this instance
        // before the super constructor call.
        super("api", bindHost, externalHost, makeDefaultHandlerMap(privateDaemon, privateAgent));
    }

    private static Map makeDefaultHandlerMap(PrivateDaemon privateDaemon, PrivateAgent privateAgent) {
        // The synchronized wrapper serializes every access on the map itself; a capacity of 20
        // holds the eleven routes without rehashing.
        Map map = Collections.synchronizedMap(new HashMap(20));
        map.put("/callMeAt", new CallMeAtHandler(privateDaemon));
        map.put("/heartbeat", new HeartbeatHandler(privateDaemon));
        map.put("/restartMe", new RestartMeHandler(privateDaemon));
        map.put("/serverReady", new ServerReadyHandler(privateDaemon));
        map.put("/setStateRunning", new SetStateRunningHandler(privateDaemon));
        map.put("/setStateStopping", new SetStateStoppingHandler(privateDaemon));
        map.put("/setStateFailed", new SetStateFailedHandler(privateDaemon));
        map.put("/bindServerSocket", new BindServerSocketHandler(privateDaemon));
        map.put("/activateServerSocket", new ActivateServerSocketHandler(privateDaemon));
        map.put("/closeServerSocket", new CloseServerSocketHandler(privateDaemon));
        // This is the one route backed by the agent side rather than the daemon side.
        map.put("/acceptedSocket", new AcceptedSocketHandler(privateAgent));
        return map;
    }
}
