/*
 * Gives each agent id its own SingleServerRefresherListener, created on first request in getTarget
 * and kept in a map for all later events of that id.
 */
package controllers.util;

import java.util.HashMap;
import java.util.Map;

import play.db.jpa.NoTransaction;

@NoTransaction
public class ServerRefresherListener extends PerAgentListener {
    /**
     * Entries are added but never removed, so the listener for an id lives as long as this object.
     */
    private final Map<String, SingleServerRefresherListener> targets = new HashMap<String, SingleServerRefresherListener>();

    @Override
    protected synchronized AgentListener getTarget(String agentId) {
        SingleServerRefresherListener result = targets.get(agentId);
        if (result == null) {
            result = new SingleServerRefresherListener(agentId);
            targets.put(agentId, result);
        }
        return result;
    }

}
