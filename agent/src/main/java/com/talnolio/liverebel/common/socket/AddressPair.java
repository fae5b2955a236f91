/*
 * Holds a local and remote socket address that may be filled in after construction. One thread
 * blocks in awaitAddresses on a private lock until another calls setAddresses, which notifies
 * every waiter. A pair counts as complete only when both addresses are non-null. Equality and hash
 * code depend on the current addresses, so both change when setAddresses is called.
 */
package com.talnolio.liverebel.common.socket;

import java.net.InetSocketAddress;

public class AddressPair
{
  /**
   * Both addresses stay null until supplied by the constructor or by setAddresses.
   */
  private InetSocketAddress localAddress;
  private InetSocketAddress remoteAddress;
  private final Object lock = new Object();

  public AddressPair() {  }

  public AddressPair(InetSocketAddress localAddress, InetSocketAddress remoteAddress) {
    this.localAddress = localAddress;
    this.remoteAddress = remoteAddress;
  }

  public void setAddresses(InetSocketAddress localAddress, InetSocketAddress remoteAddress) {
    this.localAddress = localAddress;
    this.remoteAddress = remoteAddress;
    synchronized (this.lock) {
      // notifyAll wakes every thread waiting on this pair, not just one.
      this.lock.notifyAll();
    }
  }

  public boolean isComplete() {
    // Passing a null for either address to setAddresses leaves the pair incomplete, so waiters
    // that wake up still see it as unfilled.
    return (this.localAddress != null) && (this.remoteAddress != null);
  }

  // Waits until setAddresses is called or the timeout passes; interruption ends the wait silently.
  public void awaitAddresses(long timeout) {
    synchronized (this.lock) {
      try {
        // A timeout of 0 waits with no limit. If the pair is already complete there is no wait;
        // callers still check isComplete afterwards.
        if (!isComplete())
          this.lock.wait(timeout);
      }
      catch (InterruptedException ignored)
      {
      }
    }
  }

  public InetSocketAddress getLocalAddress() {
    return this.localAddress;
  }

  public InetSocketAddress getRemoteAddress() {
    return this.remoteAddress;
  }

  public String toString() {
    return new StringBuffer().append("localAddr=").append(this.localAddress).append(", remoteAddr=").append(this.remoteAddress).toString();
  }

  public int hashCode() {
    int prime = 31;
    int result = 1;
    // Each field folds in as 31 times the running value plus the field's hash, with 0 for a null
    // field.
    result = 31 * result + (this.localAddress == null ? 0 : this.localAddress.hashCode());
    result = 31 * result + (this.remoteAddress == null ? 0 : this.remoteAddress.hashCode());
    return result;
  }

  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Exact class comparison means a subclass instance never equals an AddressPair.
    if (getClass() != obj.getClass())
      return false;
    AddressPair other = (AddressPair)obj;
    if (this.localAddress == null) {
      if (other.localAddress != null)
        return false;
    }
    else if (!this.localAddress.equals(other.localAddress))
      return false;
    if (this.remoteAddress == null) {
      if (other.remoteAddress != null)
        return false;
    }
    else if (!this.remoteAddress.equals(other.remoteAddress))
      return false;
    return true;
  }
}
