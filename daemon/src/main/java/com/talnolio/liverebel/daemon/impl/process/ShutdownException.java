package com.talnolio.liverebel.daemon.impl.process;

/**
 * Exception thrown by process manager to notify that daemon is shutting down.
 * 
 */
public class ShutdownException extends RuntimeException {
}
