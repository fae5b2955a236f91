/*
 * Answers a heartbeat request by recording a beat on the daemon and replying "ok". The request
 * body is never read, so its content does not matter.
 */
package com.talnolio.liverebel.daemon.impl.priv.remote.handlers;

import com.talnolio.liverebel.common.daemon.priv.PrivateDaemon;

import java.io.Reader;
import java.io.Writer;

public class HeartbeatHandler extends AbstractPrivateDaemonHandler {
    public HeartbeatHandler(PrivateDaemon daemon) {
        super(daemon);
    }

    public void handle(Reader r, Writer w) throws Exception {
        daemon.heartbeat();
        w.write("ok");
    }
}
