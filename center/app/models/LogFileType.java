package models;

/**
 * Whose log a file is: the server's agent or its daemon.
 */
public enum LogFileType {
    AGENT, DAEMON
}
