/*
 * Sets the managed process state to running through the daemon. The request body is ignored, and
 * "ok" is written only if the call completes without throwing.
 */
package com.talnolio.liverebel.daemon.impl.priv.remote.handlers;

import com.talnolio.liverebel.common.daemon.priv.PrivateDaemon;

import java.io.Reader;
import java.io.Writer;

public class SetStateRunningHandler extends AbstractPrivateDaemonHandler {
    public SetStateRunningHandler(PrivateDaemon daemon) {
        super(daemon);
    }

    public void handle(Reader r, Writer w) throws Exception {
        log.trace("request received");
        daemon.setStateRunning();
        log.trace("set running status successfully");
        w.write("ok");
    }
}
