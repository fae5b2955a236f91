/*
 * Undeploys an application from a list of servers using one shared task executor. execute queues
 * an UndeployTask and returns its Future. The executor then calls handle, which undeploys and then
 * removes the app on each server in turn and records one event for the whole batch. Failures are
 * not rethrown; they are stored on the task's error field.
 */
package jobs.archive;

import java.util.concurrent.Future;

import models.Event;
import models.EventType;
import models.ServerCommands;

import play.Logger;

public class ApplicationUndeployer implements TaskHandler<UndeployTask> {
    
    private static final TaskExecutor<UndeployTask> executor = new TaskExecutor<UndeployTask>(new ApplicationUndeployer());

    @Override
    public void handle(UndeployTask task) throws Exception {
        Logger.info("Undeploying %s from: %s...", task.appId, task.serverIds);

        // Holds the step most recently started, so the wrapped error names the server and the step
        // that failed.
        String activity = "";
        try {
            for(String serverId : task.serverIds) {
                ServerCommands s = ServerCommands.get(serverId);
                
                activity = "undeploy application from server " + serverId;
                s.undeploy(task.appId);
                
                activity = "remove application from server " + serverId;
                s.remove(task.appId);
                
                Logger.info("Undeployed and removed application %s from server %s", task.appId, serverId);
            }
            Event.add(EventType.UNDEPLOY, task.appId);
        } catch (Throwable t) {
            task.error = new RuntimeException("Failed to " + activity, t);
            Event.add(EventType.UNDEPLOY_FAILED, task.appId);
        }
    }
    
    public static Future<UndeployTask> execute(UndeployTask task) {
        return executor.add(task);
    }
}
