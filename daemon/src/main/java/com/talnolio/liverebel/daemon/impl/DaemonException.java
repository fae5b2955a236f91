/*
 * Unchecked exception whose message alone is logged when daemon startup fails.
 */
package com.talnolio.liverebel.daemon.impl;

public class DaemonException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    
    public DaemonException(String msg) {
        super(msg);
    }    
}
