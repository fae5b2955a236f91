package models;

/**
 * State of the server process as its daemon reports it.
 */
public enum ProcessState {
    SHUTDOWN, STARTING, RUNNING, STOPPING, FAILED
}
