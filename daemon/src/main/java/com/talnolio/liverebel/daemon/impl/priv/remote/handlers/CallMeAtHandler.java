/*
 * Reads the apiUrl field from a JSON object body, builds a URI from it and hands it to the daemon.
 * The reply is "ok" once the daemon call returns.
 */
package com.talnolio.liverebel.daemon.impl.priv.remote.handlers;

import com.talnolio.liverebel.common.daemon.priv.PrivateDaemon;

import java.io.Reader;
import java.io.Writer;
import java.net.URI;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class CallMeAtHandler extends AbstractPrivateDaemonHandler {
    public CallMeAtHandler(PrivateDaemon daemon) {
        super(daemon);
    }

    public void handle(Reader r, Writer w) throws Exception {
        JSONObject o = (JSONObject)JSONValue.parse(r);
        // A missing apiUrl gives null, and new URI(null) throws NullPointerException. Malformed
        // text throws URISyntaxException. In either case the daemon is not called and no "ok" is
        // written.
        URI url = new URI((String)o.get("apiUrl"));

        log.trace("request received: {}", url);
        daemon.callMeAt(url);
        w.write("ok");
    }
}
