/*
 * Pairs a server connection URI with an optional private agent URI. Opening, closing and releasing
 * connections go to the factory, using the stored connection URI. The agent is created on the
 * first getAgent call and kept until close() hands it back to the agent factory. Equality and hash
 * codes use only the two URIs, not the factories or the live agent.
 */
package com.talnolio.liverebel.daemon.impl.connection;

import com.talnolio.liverebel.common.agent.priv.PrivateAgent;
import com.talnolio.liverebel.common.agent.priv.PrivateAgentFactory;

import java.io.IOException;
import java.net.URI;

public class LrCombinedConnection {
  
  private final URI connectionUri;
  private final URI privateAgentUri;
  private final LrServerConnectionFactory connectionFactory;
  private final PrivateAgentFactory agentFactory;
  private PrivateAgent agent;
  
  public LrCombinedConnection(URI connectionUri, URI privateAgentUri, LrServerConnectionFactory connectionFactory, PrivateAgentFactory agentFactory) {
    this.connectionUri = connectionUri;
    this.privateAgentUri = privateAgentUri;
    this.connectionFactory = connectionFactory;
    this.agentFactory = agentFactory;
  }
  
  public LrServerConnection openConnection() throws IOException {
    return connectionFactory.openConnection(connectionUri);
  }
  
  public void closeConnection(LrServerConnection connection) {
    connectionFactory.closeConnection(connection);
  }
  
  public void releaseConnection(LrServerConnection connection) {
    connectionFactory.releaseConnection(connection);
  }

  public URI getConnectionUri() {
    return connectionUri;
  }
  
  /**
   * Returns the same agent on repeated calls until close(); throws IllegalStateException when no
   * agent URI is set, which hasPrivateAgentUri lets callers check first.
   */
  public PrivateAgent getAgent() {
    // Lazy initialisation.
    if (agent == null) {
      if (privateAgentUri == null) {
        throw new IllegalStateException("private agent URI is not set!");
      }
      agent = agentFactory.newAgent(privateAgentUri);
    }
    return agent;
    
  }
  
  public boolean hasPrivateAgentUri() {
    return privateAgentUri != null;
  }
  
  /**
   * The copy starts with no agent of its own, and the agent of this object stays open until this
   * object's close().
   */
  public LrCombinedConnection newPrivateAgentUri(URI newUri) {
    return new LrCombinedConnection(this.connectionUri, newUri, connectionFactory, agentFactory);
  }

  /**
   * Clearing the field makes a second close() do nothing and lets a later getAgent create a fresh
   * agent.
   */
  public void close() {
    if (agent != null) {
      agentFactory.closeAgent(agent);
      agent = null;
    }    
  }
  
  public String toString() {
    return "[" + "serverConnection=" + connectionUri + // NOI18N
      ", privateAgent=" + privateAgentUri + "]"; // NOI18N
  }

  /**
   * Uses the same two fields as equals, with a null URI counting as 0, so equal objects hash
   * alike.
   */
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((connectionUri == null) ? 0 : connectionUri.hashCode());
    result = prime * result + ((privateAgentUri == null) ? 0 : privateAgentUri.hashCode());
    return result;
  }

  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    
    if (obj == null) {
      return false;
    }
    
    if (getClass() != obj.getClass()) {
      return false;
    }
    
    LrCombinedConnection other = (LrCombinedConnection) obj;
    if (connectionUri == null) {
      if (other.connectionUri != null) {
        return false;
      }
    } else if (!connectionUri.equals(other.connectionUri)) {
      return false;
    }
    
    if (privateAgentUri == null) {
      if (other.privateAgentUri != null) {
        return false;
      }
    } else if (!privateAgentUri.equals(other.privateAgentUri)) {
      return false;
    }
    
    return true;
  }
}
