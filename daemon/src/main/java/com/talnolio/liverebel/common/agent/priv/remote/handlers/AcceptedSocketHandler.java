/*
 * Handles a request reporting an accepted socket. It parses the JSON body into an
 * AcceptedSocketBean, passes the daemon-side socket address plus the local and remote addresses to
 * the agent, then replies "ok".
 */
package com.talnolio.liverebel.common.agent.priv.remote.handlers;

import com.talnolio.liverebel.common.agent.priv.PrivateAgent;
import com.talnolio.liverebel.common.agent.priv.remote.AcceptedSocketBean;

import java.io.Reader;
import java.io.Writer;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class AcceptedSocketHandler extends AbstractPrivateAgentHandler {

  public AcceptedSocketHandler(PrivateAgent agent) {
    super(agent);
  }

  @Override
  public void handle(Reader reader, Writer writer) throws Exception {
    AcceptedSocketBean bean = new AcceptedSocketBean((JSONObject) JSONValue.parse(reader));
    log.trace("request: {}", bean);
    
    agent.acceptedSocket(bean.getSocketAddrOnDaemon(), bean.getLocalAddr(), bean.getRemoteAddr());
    log.trace("accepted successfully");
    // Reached only after acceptedSocket returns; an exception from parsing or from the agent skips
    // this reply.
    writer.write("ok");
  }

}
