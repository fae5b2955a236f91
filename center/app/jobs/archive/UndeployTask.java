/*
 * Bean for an undeploy request: the application, its target server ids, and the error of the run,
 * if any.
 */
package jobs.archive;

import java.util.ArrayList;
import java.util.List;

public class UndeployTask {
    public String appId;
    public List<String> serverIds = new ArrayList<>();
    public Throwable error;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public List getServerIds() {
        return serverIds;
    }

    public void setServerIds(List serverIds) {
        this.serverIds = serverIds;
    }

    public Throwable getError() {
        return error;
    }

    public void setError(Throwable error) {
        this.error = error;
    }
}
