/*
 * Base for the agent-side HTTP request handlers. It holds the PrivateAgent that subclasses act on
 * and gives each handler a logger named after its concrete class, with the request constants in
 * scope through the implemented interface.
 */
package com.talnolio.liverebel.common.agent.priv.remote.handlers;

import com.talnolio.liverebel.common.agent.priv.PrivateAgent;
import com.talnolio.liverebel.common.agent.priv.remote.RemotePrivateAgentConstants;
import com.talnolio.liverebel.common.remote.base.AbstractHttpRequestHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractPrivateAgentHandler extends AbstractHttpRequestHandler implements RemotePrivateAgentConstants {
  protected final Logger log = LoggerFactory.getLogger(getClass());

  protected final PrivateAgent agent;

  public AbstractPrivateAgentHandler(PrivateAgent agent) {
    this.agent = agent;
  }

}
