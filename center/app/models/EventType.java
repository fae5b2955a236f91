package models;

/**
 * Kinds of audit events; each formats its message from the parameters Event.add passes on.
 */
public enum EventType {

    AGENT_CONNECTED(EventLevel.INFO, "Server %s connected."),
    AGENT_DISCONNECTED(EventLevel.INFO, "Server %s disconnected."),
    AGENT_CONNECTION_FAILED(EventLevel.ERROR, "Connection of a server failed: %s"),
    AUTOIMPORT(EventLevel.INFO, "Imported %s %s from %s."),
    AUTOIMPORT_FAILED(EventLevel.ERROR, "Import of %s failed: %s"),
    DEPLOY(EventLevel.INFO, "Deployed %s %s."),
    DEPLOY_FAILED(EventLevel.ERROR, "Deployment of %s %s failed."),
    UNDEPLOY(EventLevel.INFO, "Undeployed %s."),
    UNDEPLOY_FAILED(EventLevel.ERROR, "Undeployment of %s failed."),
    UPLOAD(EventLevel.INFO, "Uploaded %s %s."),
    UPLOAD_FAILED(EventLevel.ERROR, "Upload failed: %s"),
    UPLOAD_METADATA(EventLevel.INFO, "Uploaded metadata of %s %s."),
    USER_CREATED(EventLevel.INFO, "User %s created."),
    USER_REMOVED(EventLevel.INFO, "User %s removed."),
    FAILOVER_SYNC(EventLevel.INFO, "Fallback server synchronized."),
    FEEDBACK(EventLevel.INFO, "Feedback sent."),
    FEEDBACK_FAILED(EventLevel.ERROR, "Sending feedback failed: %s"),
    ACTIVATION(EventLevel.INFO, "Updated %s to %s."),
    ACTIVATION_PAUSED(EventLevel.INFO, "Update of %s to %s paused."),
    ACTIVATION_CANCELED(EventLevel.INFO, "Update of %s to %s canceled."),
    ACTIVATION_FAILED(EventLevel.ERROR, "Update of %s to %s failed.");

    public final EventLevel level;

    private final String format;

    private EventType(EventLevel level, String format) {
        this.level = level;
        this.format = format;
    }

    public String format(Object... params) {
        return String.format(format, params);
    }
}
