package models;

/**
 * State of a server as shown to users, from its process state and its connections.
 */
public enum ServerState {

    SHUTDOWN("the server is shut down"),
    STARTING("the server is starting"),
    RUNNING("the server is running"),
    AGENT_DISCONNECTED("the server is running but its agent is not connected"),
    STOPPING("the server is stopping"),
    FAILED("the server has failed"),
    DAEMON_DISCONNECTED("the daemon of the server is not connected"),
    DISCONNECTED("the server is not connected");

    private final String message;

    private ServerState(String message) {
        this.message = message;
    }

    /**
     * Only a daemon whose server process is down can start it.
     */
    public boolean canStart() {
        return this == SHUTDOWN || this == FAILED;
    }

    public String getMessage() {
        return message;
    }
}
