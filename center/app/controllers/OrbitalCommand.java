package controllers;

import bus.task.ActivationResult;
import bus.task.AgentInfo;
import bus.task.AgentManager;
import bus.task.ApplicationInfo;
import bus.task.BlockingStatus;
import bus.task.DaemonInfo;
import bus.task.LogFileInfo;
import bus.task.LrRoute;
import bus.task.PollResult;
import bus.task.RemoteConflict;
import bus.task.RemoteTask;
import bus.task.RemoteTaskSerializer;
import bus.task.RoutingStatus;
import bus.task.TaskManager;
import bus.task.WaitForTask;

import com.google.gson.reflect.TypeToken;

import controllers.util.LicensingInfo;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.URI;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import models.Event;
import models.EventType;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

import play.Logger;
import play.classloading.enhancers.ControllersEnhancer;
import play.db.jpa.NoTransaction;
import play.mvc.results.Status;

/**
 * The command channel to agents and daemons. They connect with init/initDaemon, long-poll for
 * commands, and post each command's result to return&lt;Command&gt; (JSON, or a multipart "file"),
 * or its failure to fail. The static methods queue a command for one agent or daemon and wait for
 * its result.
 */
@NoTransaction
public class OrbitalCommand extends CommandSupport {

    private static final String RESULT_TYPE = "resultType";
    private static final String FILE = "file";
    private static final String POLL = "poll";

    /**
     * Held while a server's seat is checked and it connects, so that two servers cannot take the
     * last seat at once.
     */
    private static final Object SEATS = new Object();

    // HTTP actions called by agents and daemons

    public static void init() throws Exception {
        AgentInfo info = parseJsonRequest(AgentInfo.class);
        Logger.debug("Agent %s connects: %s", info.id, info);
        synchronized (SEATS) {
            checkSeat(info.id + "_daemon", info.name);
            AgentManager.connectAgent(info);
        }
        renderText("OK");
    }

    public static void initDaemon() throws Exception {
        DaemonInfo info = parseJsonRequest(DaemonInfo.class);
        Logger.debug("Daemon %s connects: %s", info.id, info);
        synchronized (SEATS) {
            checkSeat(info.id, info.name);
            AgentManager.connectDaemon(info);
        }
        renderText("OK");
    }

    /**
     * A server holds a seat while its daemon is connected. One that holds none (an agent whose
     * daemon is not connected, a daemon that is not connected yet) is refused, with a reply other
     * than "OK", while all licensed server seats are taken.
     */
    private static void checkSeat(String daemonId, String name) throws Exception {
        if (!AgentManager.isConnected(daemonId)) {
            LicensingInfo.refreshAndWait();
            if (!LicensingInfo.getInstance().hasAvailableSlots()) {
                String message = String.format("Server %s was refused: no licensed server seat is free.", name);
                Event.add(EventType.AGENT_CONNECTION_FAILED, message);
                renderText(message);
            }
        }
    }

    /**
     * Answers the next command of the agent, a "nop" after a minute without one, or 204 when the
     * agent must connect again.
     */
    public static void longpoll(String id, Long last) throws Exception {
        if (request.isNew) {
            WaitForTask agent = AgentManager.getAgent(id);
            if (agent == null) {
                throw new Status(204);
            }
            Future<PollResult> poll = agent.now();
            request.args.put(POLL, poll);
            waitFor(poll);
        }
        PollResult result = ((Future<PollResult>) request.args.get(POLL)).get();
        if (result.isException()) {
            throw result.asException();
        }
        renderJSON(RemoteTaskSerializer.serialize(result.asTask()).toString());
    }

    /**
     * Result of a command, e.g. returnDeploy for "deploy".
     */
    public static void returnResult(String command, Long taskId, File file) throws IOException {
        TaskManager.assume(taskId, StringUtils.uncapitalize(command));
        Object result = null;
        if (file != null) {
            // Play deletes the uploaded file after the request.
            result = File.createTempFile("lr-" + command + "-", null);
            FileUtils.copyFile(file, (File) result);
        } else {
            Type type = (Type) TaskManager.getTask(taskId).args.get(RESULT_TYPE);
            if (type != null) {
                result = parseJsonRequest(type);
            }
        }
        TaskManager.setResult(taskId, result);
        renderText("OK");
    }

    /**
     * The file that a command hands to the agent, e.g. getUpload for "upload".
     */
    public static void getFile(String command, Long taskId) {
        TaskManager.assume(taskId, StringUtils.uncapitalize(command));
        renderBinary((File) TaskManager.getTask(taskId).args.get(FILE));
    }

    public static void fail(Long taskId, int code) {
        String body = request.params.get("body");
        String message = code == RemoteConflict.STATUS ? body : String.format("Remote error %d: %s", code, body);
        TaskManager.setFail(taskId, new RemoteConflict(message));
        renderText("OK");
    }

    /**
     * Play rethrows a Result such as ConnectException from any catch block of a controller, so
     * the connection is checked instead.
     */
    public static void close(String id) {
        if (AgentManager.isConnected(id)) {
            AgentManager.closeAgent(id, String.format("%s closed the connection.", id));
        }
        renderText("OK");
    }

    // Commands, called by the center's own code (the void ones bypass Play's action redirect)

    private static Object execute(String id, String command, Map<String, Object> params, Type resultType) {
        return execute(id, command, params, resultType, null);
    }

    private static Object execute(String id, String command, Map<String, Object> params, Type resultType, File file) {
        RemoteTask task = new RemoteTask(id, command, params);
        task.args.put(RESULT_TYPE, resultType);
        task.args.put(FILE, file);
        TaskManager.prepare(task);
        AgentManager.queue(task);
        return TaskManager.getResult(task);
    }

    private static Map<String, Object> params(Object... namesAndValues) {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            result.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return result;
    }

    private static ApplicationInfo applicationCommand(String id, String command, Object... params) {
        return (ApplicationInfo) execute(id, command, params(params), ApplicationInfo.class);
    }

    private static ActivationResult activationCommand(String id, String command, Object... params) {
        return (ActivationResult) execute(id, command, params(params), ActivationResult.class);
    }

    public static ApplicationInfo upload(String id, File file, Long added, String serverDeployed, boolean diff, String applicationId) {
        return (ApplicationInfo) execute(id, "upload", params("added", added, "serverDeployed", serverDeployed, "diff", diff,
                "applicationId", applicationId), ApplicationInfo.class, file);
    }

    public static ActivationResult prepare(String id, String appId, String verId, Long timeout) {
        return activationCommand(id, "prepare", "appId", appId, "verId", verId, "timeout", timeout);
    }

    public static ActivationResult activate(String id, String appId) {
        return activationCommand(id, "activate", "appId", appId);
    }

    public static ActivationResult finish(String id, String appId) {
        return activationCommand(id, "finish", "appId", appId);
    }

    public static ActivationResult undo(String id, String appId) {
        return activationCommand(id, "undo", "appId", appId);
    }

    public static ActivationResult update(String id, String appId, String verId, Long timeout) {
        return activationCommand(id, "update", "appId", appId, "verId", verId, "timeout", timeout);
    }

    /**
     * Fetches the archive of a version from the agent into target.
     */
    @ControllersEnhancer.ByPass
    public static void download(String id, String appId, String verId, File target) {
        File file = (File) execute(id, "download", params("appId", appId, "verId", verId), null);
        try {
            FileUtils.copyFile(file, target);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            FileUtils.deleteQuietly(file);
        }
    }

    public static ApplicationInfo removeVersion(String id, String appId, String verId) {
        return applicationCommand(id, "removeVersion", "appId", appId, "verId", verId);
    }

    public static ApplicationInfo deploy(String id, String appId, String verId, String path) {
        return applicationCommand(id, "deploy", "appId", appId, "verId", verId, "path", path);
    }

    public static ApplicationInfo undeploy(String id, String appId) {
        return applicationCommand(id, "undeploy", "appId", appId);
    }

    public static ApplicationInfo enableEditVersionMode(String id, String appId) {
        return applicationCommand(id, "enableEditVersionMode", "appId", appId);
    }

    public static ApplicationInfo tryCancelEditVersionMode(String id, String appId) {
        return applicationCommand(id, "tryCancelEditVersionMode", "appId", appId);
    }

    public static ApplicationInfo finishEditVersionUpdate(String id, String appId, String newVersionId) {
        return applicationCommand(id, "finishEditVersionUpdate", "appId", appId, "newVersionId", newVersionId);
    }

    @ControllersEnhancer.ByPass
    public static void removeApplication(String id, String appId) {
        execute(id, "removeApplication", params("appId", appId), null);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, String> getSystemEnvironment(String id) {
        return (Map<String, String>) execute(id, "getSystemEnvironment", params(), new TypeToken<Map<String, String>>() {}.getType());
    }

    /**
     * The agent's applications by id.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, ApplicationInfo> getApplications(String id) {
        List<ApplicationInfo> list = (List<ApplicationInfo>) execute(id, "getApplications", params(),
                new TypeToken<List<ApplicationInfo>>() {}.getType());
        Map<String, ApplicationInfo> result = new HashMap<String, ApplicationInfo>();
        if (list != null) {
            for (ApplicationInfo info : list) {
                result.put(info.id, info);
            }
        }
        return result;
    }

    /**
     * Null when logging is off on the agent.
     */
    @SuppressWarnings("unchecked")
    public static List<LogFileInfo> getLogFiles(String agentId) {
        return (List<LogFileInfo>) execute(agentId, "getLogFiles", params(), new TypeToken<List<LogFileInfo>>() {}.getType());
    }

    /**
     * The part of the log file from offset on, in a temporary file.
     */
    public static File downloadLogFile(String agentId, String logId, long offset) {
        return (File) execute(agentId, "downloadLogFile", params("id", logId, "offset", offset), null);
    }

    @ControllersEnhancer.ByPass
    public static void setFailoverUrl(String id, URI url) {
        execute(id, "setFailoverUrl", params("url", url == null ? null : url.toString()), null);
    }

    // Daemon commands

    @ControllersEnhancer.ByPass
    public static void stop(String id, long timeoutMs) {
        execute(id, "stop", params("timeout", timeoutMs), null);
    }

    @ControllersEnhancer.ByPass
    public static void start(String id) {
        execute(id, "start", params(), null);
    }

    @ControllersEnhancer.ByPass
    public static void blockNewSockets(String id) {
        execute(id, "blockNewSockets", params(), null);
    }

    @ControllersEnhancer.ByPass
    public static void blockAllSockets(String id) {
        execute(id, "blockAllSockets", params(), null);
    }

    @ControllersEnhancer.ByPass
    public static void unblockSockets(String id) {
        execute(id, "unblockSockets", params(), null);
    }

    public static BlockingStatus getSocketBlockingStatus(String id) {
        return (BlockingStatus) execute(id, "getSocketBlockingStatus", params(), BlockingStatus.class);
    }

    /**
     * The URL at which the daemon accepts routed sessions on the given address.
     */
    public static URI startAcceptingRouting(String id, InetAddress addr) {
        return URI.create((String) execute(id, "startAcceptingRouting", params("addr", addr), String.class));
    }

    @ControllersEnhancer.ByPass
    public static void startRouting(String id, LrRoute[] routes, URI newPrivateAgentUrl) {
        execute(id, "startRouting", params("routes", routes, "newPrivateAgentUrl", newPrivateAgentUrl), null);
    }

    @ControllersEnhancer.ByPass
    public static void forceStartRouting(String id) {
        execute(id, "forceStartRouting", params(), null);
    }

    @ControllersEnhancer.ByPass
    public static void stopAcceptingRouting(String id, InetAddress addr) {
        execute(id, "stopAcceptingRouting", params("addr", addr), null);
    }

    @ControllersEnhancer.ByPass
    public static void stopRouting(String id) {
        execute(id, "stopRouting", params(), null);
    }

    @ControllersEnhancer.ByPass
    public static void forceStopRouting(String id) {
        execute(id, "forceStopRouting", params(), null);
    }

    public static RoutingStatus getRoutingStatus(String id) {
        return (RoutingStatus) execute(id, "getRoutingStatus", params(), RoutingStatus.class);
    }
}
