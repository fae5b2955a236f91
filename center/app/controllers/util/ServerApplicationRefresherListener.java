/*
 * Reacts to agent and application events outside any JPA transaction. On connect it refreshes the
 * server for that agent id, pushes runtime properties, and then refreshes licensing info and waits
 * for it. Disconnect only refreshes licensing. Application start and application update both go
 * through update, which records the deployments with the flag set to true.
 */
package controllers.util;

import bus.task.AgentInfo;
import bus.task.ApplicationInfo;

import jobs.RuntimePropertiesPusher;
import jobs.SingleServerRefresher;

import play.db.jpa.NoTransaction;

@NoTransaction
public class ServerApplicationRefresherListener extends AgentAdapter {

    @Override
    public void onAgentConnect(AgentInfo agent) throws Exception {
        // This listener must not use any database transaction.
        SingleServerRefresher.refreshServer(agent.id);
        new RuntimePropertiesPusher(agent.id).now();

        // Runs after the server refresh call and the properties push call, so each connect also
        // updates licensing.
        LicensingInfo.refreshAndWait();
    }

    @Override
    public void onAgentDisconnect(String agentId) throws Exception {
        LicensingInfo.refreshAndWait();
    }

    @Override
    public void onApplicationStart(String agentId, ApplicationInfo info) {
        update(agentId, info);
    }

    @Override
    public void onApplicationUpdate(String agentId, ApplicationInfo info) {
        update(agentId, info);
    }

    /**
     * Start and update share this path, so both events are stored in the same way.
     */
    private void update(String agentId, ApplicationInfo info) {
        SingleServerRefresher.updateApplicationDeployments(agentId, info, true);
    }

}
