/*
 * Runs the daemon proper. The start method wires a server socket manager, an HTTP API exporter, a
 * heartbeat tracker and an agent handler around the target server command, starts that server, and
 * then blocks the calling thread until close is called. Several components are registered as
 * shutdown hooks, including this runner, whose close sets the shutdown flag and wakes the waiting
 * thread. When the liverebel.offline property is true, socket manager events go to a no-op
 * listener; otherwise a remote session is started and its pushing listener receives them. If the
 * target server does not start, the process exits with status 1.
 */
package com.talnolio.liverebel.daemon.impl;

import com.talnolio.liverebel.common.ZtClosable;
import com.talnolio.liverebel.common.agent.priv.pooled.PooledPrivateAgentFactory;
import com.talnolio.liverebel.common.remote.BaseRemoteSession;
import com.talnolio.liverebel.common.remote.BetterRemote;
import com.talnolio.liverebel.common.util.PropertyManager;
import com.talnolio.liverebel.common.util.ShutdownUtil;
import com.talnolio.liverebel.daemon.impl.connection.socket.LrSocketServerConnectionFactory;
import com.talnolio.liverebel.daemon.impl.log.DaemonLogFileList;
import com.talnolio.liverebel.daemon.impl.log.DaemonLogging;
import com.talnolio.liverebel.daemon.impl.priv.LocalPrivateAgent;
import com.talnolio.liverebel.daemon.impl.priv.LocalPrivateDaemon;
import com.talnolio.liverebel.daemon.impl.process.AgentHandler;
import com.talnolio.liverebel.daemon.impl.process.HeartBeatTracker;
import com.talnolio.liverebel.daemon.impl.process.OutOfMemoryReader;
import com.talnolio.liverebel.daemon.impl.process.ProcessKiller;
import com.talnolio.liverebel.daemon.impl.process.StandardStdInHandler;
import com.talnolio.liverebel.daemon.impl.process.ThreadDumpReader;
import com.talnolio.liverebel.daemon.impl.process.io.StdInHandler;
import com.talnolio.liverebel.daemon.impl.process.io.StdInReplay;
import com.talnolio.liverebel.daemon.impl.protocol.LrProtocolMapper;
import com.talnolio.liverebel.daemon.impl.pub.LocalPublicDaemon;
import com.talnolio.liverebel.daemon.impl.pub.NopDaemonListener;
import com.talnolio.liverebel.daemon.impl.pub.remote.DaemonInfo;
import com.talnolio.liverebel.daemon.impl.pub.remote.DaemonRemotePushing;
import com.talnolio.liverebel.daemon.impl.pub.remote.DaemonRemoteSession;
import com.talnolio.liverebel.daemon.impl.pub.remote.DaemonWorker;
import com.talnolio.liverebel.daemon.impl.socket.LrServerSocketManager;
import com.talnolio.liverebel.daemon.impl.util.JvmId;

import java.util.Timer;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Running instance of livererebel daemon. Main worker logic.
 */
public class DaemonRunnerImpl implements ZtClosable {

    /**
     * Set when the class is initialized, so the reported startup time also covers the time before
     * start is called.
     */
    private static final long START_TIME = System.currentTimeMillis();

    private final DaemonLogging logging;

    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Read and written only inside synchronized methods, which makes the flag visible between
     * close and waitForShutdown.
     */
    private boolean shutdown;

    public DaemonRunnerImpl(DaemonLogging logging) {
        this.logging = logging;
    }

    public void start(String[] args) throws Exception {
        // Becomes true only when the target process starts without an exception; it decides both
        // whether to wait and whether to exit with status 1.
        boolean started = false;
        try {
            // Registered first so that close can run on shutdown at any point. A close that comes
            // before waitForShutdown sets the flag, and the wait then returns at once.
            ShutdownUtil.registerShutdownHook(this);
            final JvmId jvmId = new JvmId();
            final DaemonInfo daemonInfo = new DaemonInfo();
            daemonInfo.setJvmId(jvmId);
            log.info("starting daemon: {}", daemonInfo);

            final BetterRemote remote = BaseRemoteSession.newRemote();

            final PooledPrivateAgentFactory privateAgentFactory = new PooledPrivateAgentFactory();
            ShutdownUtil.registerShutdownHook(privateAgentFactory);

            final Timer timer = new Timer(true);
            final LrSocketServerConnectionFactory connectionFactory = new LrSocketServerConnectionFactory();
            final LrProtocolMapper protocolMapper = new LrProtocolMapper();
            final LrServerSocketManager ssm = new LrServerSocketManager(timer, connectionFactory, privateAgentFactory, protocolMapper);
            ShutdownUtil.registerShutdownHook(ssm);

            log.info("starting API exporter via HTTP");
            final HeartBeatTracker heartBeatTracker = new HeartBeatTracker();
            final LocalPrivateDaemon privateDaemon = new LocalPrivateDaemon(heartBeatTracker, ssm);
            privateDaemon.addAgentUriListener(ssm);
            final LocalPrivateAgent privateAgent = new LocalPrivateAgent(ssm);
            final ApiHttpExporter apiExporter = new ApiHttpExporter(privateDaemon, privateAgent, jvmId.getName());
            ShutdownUtil.registerShutdownHook(apiExporter);
            // The exporter is started before TargetCommand is built from it and before the target
            // process is launched.
            apiExporter.start();

            final TargetCommand tc = new TargetCommand(args, apiExporter, jvmId);

            DaemonLogFileList logFiles = new DaemonLogFileList(jvmId);
            if (logging.isWritingFiles()) {
                logFiles.start();
            }

            // The transformed command comes from TargetCommand, while stdin handling depends on
            // the raw arguments.
            final AgentHandler processHandler = new AgentHandler(tc.getTransformedCommand(), createStdInHandler(args), logging);
            ShutdownUtil.registerShutdownHook(processHandler);
            // Listeners are attached before start, so none is added after the process is running.
            processHandler.addListener(ssm);
            processHandler.addListener(heartBeatTracker);
            new OutOfMemoryReader(processHandler);
            final ThreadDumpReader threadDumpReader = new ThreadDumpReader(processHandler, ProcessKiller.getInstance());

            // The tracker was created before the handler existed, so the handler is given to it,
            // and to the private daemon, only now.
            heartBeatTracker.setProcessHandler(processHandler);

            privateDaemon.setProcessHandler(processHandler);
                        
            log.info("starting public daemon API listener");
            final LocalPublicDaemon publicDaemon = new LocalPublicDaemon(processHandler, ssm, threadDumpReader, logFiles, apiExporter.getExternalURL());
            DaemonWorker.setDaemon(publicDaemon);

            daemonInfo.setProcessHandler(processHandler);
            daemonInfo.setSocketManager(ssm);

            
            if (PropertyManager.getBoolean("liverebel.offline")) {
                ssm.setDaemonListener(new NopDaemonListener());
            } else {
                final DaemonRemoteSession remoteSession = new DaemonRemoteSession(daemonInfo, remote);
                remoteSession.start();
                
                final DaemonRemotePushing listener = (DaemonRemotePushing) remoteSession.getRemotePushing();
                ssm.setDaemonListener(listener);
            }

            try {
                log.info("starting target server");
                processHandler.start();
                log.info("target server started.");
                started = true;
            }
            catch (Exception e) {
                log.error("starting failed: {}", e.getMessage());
            }

            if (started) {
                log.info("daemon started in {} ms.", new Long(System.currentTimeMillis() - START_TIME));
                // Blocks this thread until close runs, for example from the shutdown hook
                // registered above.
                waitForShutdown();
            }
        }
        catch (DaemonException e) {
            // DaemonException is logged by its message only, other throwables with their stack
            // trace; either way the method falls through to the exit check.
            log.error("daemon failed: {}", e.getMessage());
        }
        catch (Throwable t) {
            log.error("daemon failed:", t);
        }
        // A daemon that failed to start exits with 1, as one that fails to restart its server does.
        if (!started) {
            System.exit(1);
        }
    }

    private static StdInHandler createStdInHandler(String[] args) {
        // The arguments are joined with single spaces, so stdin is replayed when "-read-stdin" and
        // "true" are adjacent arguments or when that text appears inside a single argument.
        String argsAsString = StringUtils.join(args, " ");
        if (StringUtils.contains(argsAsString, "-read-stdin true")) {
            // Replay stdin
            return new StdInReplay(System.in);
        }
        else {
            return new StandardStdInHandler(System.in);
        }
    }

    @Override
    public synchronized void close() throws Exception {
        log.info("Shutting down...");
        // notifyAll wakes the thread in waitForShutdown, which rechecks the flag in its loop.
        shutdown = true;
        notifyAll();
    }

    private synchronized void waitForShutdown() throws InterruptedException {
        // The loop guards against wakeups that happen before shutdown is set.
        while (!shutdown) {
            wait();
        }
    }

}
