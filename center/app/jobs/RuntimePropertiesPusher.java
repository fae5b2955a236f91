/*
 * Builds a failover URI from every runtime-mutable property and pushes it to one server, or to
 * each connected server, inside a read-only transaction. A failure for one server is logged and
 * does not stop the others.
 */
package jobs;

import controllers.Headless;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import models.Server;
import models.ServerCommands;
import models.failover.RuntimeMutableProperty;

import play.Logger;
import play.db.jpa.Transactional;
import play.jobs.Job;

@Transactional(readOnly = true)
public class RuntimePropertiesPusher extends Job {

    private final String serverId;

    /**
     * A null serverId makes doJob broadcast to every id from Server.getConnectedIds().
     */
    public RuntimePropertiesPusher() {
        serverId = null;
    }

    public RuntimePropertiesPusher(String serverId) {
        this.serverId = serverId;
    }

    @Override
    public void doJob() throws Exception {
        URI uri = Headless.getFailoverUrl(getProperties());
        if (serverId == null) {
            for (String id : Server.getConnectedIds()) {
                send(id, uri);
            }
        } else {
            send(serverId, uri);
        }
    }

    private Map<String, String> getProperties() {
        List<RuntimeMutableProperty> properties = RuntimeMutableProperty.findAll();
        // LinkedHashMap keeps the order findAll returned. If two properties share a name, the
        // later value wins.
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (RuntimeMutableProperty property : properties) {
            result.put(property.getName(), property.getValue());
        }
        return result;
    }

    private void send(String id, URI url) {
        try {
            ServerCommands.get(id).setFailoverUrl(url);
        } catch (Exception e) {
            Logger.error(e, "Unable to set failover URI for server %s:", id);
        }
    }

    /**
     * Any exception thrown while scheduling the job is only logged at debug level, so callers
     * never see it.
     */
    public static void pushNow() {
        try {
        new RuntimePropertiesPusher().now();
        } catch (Exception e) {
            Logger.debug(e, "exception e = " + e);
        }
    }
}
