/*
 * Shuts down the owning connection's HTTP client connection manager when this thread runs.
 */
package com.talnolio.liverebel.api.impl;

class ConnectionShutdownThread extends Thread {
  final RestConnection owner;

  ConnectionShutdownThread(RestConnection owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    this.owner.httpClient.getConnectionManager().shutdown();
  }

}
