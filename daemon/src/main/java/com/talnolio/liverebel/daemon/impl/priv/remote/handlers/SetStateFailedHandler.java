/*
 * Marks the managed process as failed, with the reason taken from the reason field of the JSON
 * body. The reply is "ok" once the daemon call returns.
 */
package com.talnolio.liverebel.daemon.impl.priv.remote.handlers;

import com.talnolio.liverebel.common.daemon.priv.PrivateDaemon;

import java.io.Reader;
import java.io.Writer;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class SetStateFailedHandler extends AbstractPrivateDaemonHandler {
    public SetStateFailedHandler(PrivateDaemon daemon) {
        super(daemon);
    }

    public void handle(Reader r, Writer w) throws Exception {
        JSONObject o = (JSONObject)JSONValue.parse(r);
        // A body without a reason field passes null to the daemon as the reason.
        String reason = (String)o.get("reason");
        log.trace("request: {}", reason);
        daemon.setStateFailed(reason);
        log.trace("set failed status successfully");
        w.write("ok");
    }
}
