package com.talnolio.liverebel.daemon.impl.session;

import com.talnolio.liverebel.common.daemon.pub.LrRoutingStatus;

/**
 * This listener should be implemented by classes that are interested in knowing
 * about changes in LiveRebel daemon's routing status.
 */
public interface LrRoutingStatusChangeListener {

  /**
   * Notifies listeners about routing status changes from oldStatus to newStatus.
   * 
   * @param oldStatus the old routing status.
   * @param newStatus the new routing status.
   */
  void routingStatusChanged(LrRoutingStatus oldStatus, LrRoutingStatus newStatus);
  
}
