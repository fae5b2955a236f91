/*
 * Shared base for HTTP handlers that each decode one request, call the matching PrivateDaemon
 * method and write a reply. It supplies the daemon to call and a logger named after the concrete
 * subclass, because getClass() resolves at runtime.
 */
package com.talnolio.liverebel.daemon.impl.priv.remote.handlers;

import com.talnolio.liverebel.common.daemon.priv.PrivateDaemon;
import com.talnolio.liverebel.common.daemon.priv.remote.RemotePrivateDaemonConstants;
import com.talnolio.liverebel.common.remote.base.AbstractHttpRequestHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractPrivateDaemonHandler extends AbstractHttpRequestHandler implements RemotePrivateDaemonConstants {
    protected final Logger log = LoggerFactory.getLogger(getClass());

    protected final PrivateDaemon daemon;

    public AbstractPrivateDaemonHandler(PrivateDaemon daemon) {
        this.daemon = daemon;
    }
}
