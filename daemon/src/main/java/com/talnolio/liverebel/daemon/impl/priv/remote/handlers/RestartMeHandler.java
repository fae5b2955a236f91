/*
 * Asks the daemon to restart the managed process and replies "ok" afterwards. With the local
 * daemon the stop and start both run inside restartMe, so the reply waits for both.
 */
package com.talnolio.liverebel.daemon.impl.priv.remote.handlers;

import com.talnolio.liverebel.common.daemon.priv.PrivateDaemon;

import java.io.Reader;
import java.io.Writer;

public class RestartMeHandler extends AbstractPrivateDaemonHandler {
    public RestartMeHandler(PrivateDaemon daemon) {
        super(daemon);
    }

    public void handle(Reader r, Writer w) throws Exception {
        log.trace("request received");
        daemon.restartMe();
        log.trace("response sent");
        w.write("ok");
    }
}
