package models;

/**
 * How a new version reaches the servers: patched in place, with the servers offline, or one
 * server at a time while its sessions are routed to the next one.
 */
public enum UpdateMode {
    HOTPATCH, OFFLINE, ROLLING
}
