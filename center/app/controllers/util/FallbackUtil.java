/*
 * Wraps the failover check in a read-only JPA transaction so callers without one can run it.
 */
package controllers.util;

import models.failover.FailoverConfiguration;

import play.db.jpa.Transactional;

public class FallbackUtil {

  @Transactional(readOnly = true)
  public static boolean amIFallbackAndPrimaryIsOK() {
    return FailoverConfiguration.amIFallbackAndPrimaryIsOK();
  }

}
