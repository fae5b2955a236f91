/*
 * Bean describing one deployment request: application, version, target servers, path and the
 * Future of its run. Each instance gets an id from a shared counter. The getters and setters
 * expose the public fields.
 */
package jobs.archive;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

public class DeployTask {
    /**
     * Shared by all instances; the first id is 0.
     */
    private static long lastId = 0;

    public final long id;

    public String appId;
    public String verId;
    public List<String> serverIds = new ArrayList<>();
    public String path;
    public Future future;

    public DeployTask() {
        id = createId();
    }


    /**
     * Synchronized so that concurrent constructors never get the same id.
     */
    private static synchronized long createId() {
        return lastId++;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getVerId() {
        return verId;
    }

    public void setVerId(String verId) {
        this.verId = verId;
    }

    public List getServerIds() {
        return serverIds;
    }

    public void setServerIds(List serverIds) {
        this.serverIds = serverIds;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Future getFuture() {
        return future;
    }

    public void setFuture(Future future) {
        this.future = future;
    }
}
