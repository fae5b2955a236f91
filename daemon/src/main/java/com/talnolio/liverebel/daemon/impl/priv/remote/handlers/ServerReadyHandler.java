/*
 * Reports that the managed server is ready. The name and version fields of a JSON object body are
 * passed to the daemon, and "ok" is written once that call returns.
 */
package com.talnolio.liverebel.daemon.impl.priv.remote.handlers;

import com.talnolio.liverebel.common.daemon.priv.PrivateDaemon;

import java.io.Reader;
import java.io.Writer;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class ServerReadyHandler extends AbstractPrivateDaemonHandler {
    public ServerReadyHandler(PrivateDaemon daemon) {
        super(daemon);
    }

    public void handle(Reader r, Writer w) throws Exception {
        JSONObject o = (JSONObject)JSONValue.parse(r);
        // Missing fields come through as null, and both strings are passed on without any check.
        String name = (String)o.get("name");
        String version = (String)o.get("version");
        log.trace("request: {} {}", name, version);
        daemon.serverReady(name, version);
        log.trace("server ready!");
        w.write("ok");
    }
}
