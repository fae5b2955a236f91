package controllers.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.junit.Test;

public class LicensingInfoTest {

  private static LicensingInfo info(int connectedServers, int seats) throws Exception {
    Constructor<LicensingInfo> constructor = LicensingInfo.class.getDeclaredConstructor(int.class, int.class, Integer.class);
    constructor.setAccessible(true);
    return constructor.newInstance(connectedServers, seats, null);
  }

  @Test
  public void serversConnectUpToTheHardLimitOfTheSeats() throws Exception {
    // seats, hard limit: fixed for 1 to 3 seats, else the seats plus max(5, 15% rounded up); no licence is 0 seats
    int[][] limits = {{0, 5}, {1, 2}, {2, 4}, {3, 5}, {4, 9}, {10, 15}, {34, 40}, {50, 58}};
    for (int[] limit : limits) {
      assertTrue("seats " + limit[0], info(limit[1] - 1, limit[0]).hasAvailableSlots());
      assertFalse("seats " + limit[0], info(limit[1], limit[0]).hasAvailableSlots());
    }
  }

  @Test
  public void softLimitIsExceededOnlyAboveTheSeats() throws Exception {
    assertFalse(info(3, 3).isSoftlimitExceeded());
    assertTrue(info(4, 3).isSoftlimitExceeded());
    assertTrue(info(1, 0).isSoftlimitExceeded());
  }

  @Test(expected = IllegalArgumentException.class)
  public void negativeSeatsAreRefused() throws Throwable {
    try {
      info(0, -1);
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }
}
