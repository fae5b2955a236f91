package com.talnolio.liverebel.daemon.impl.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.talnolio.liverebel.common.daemon.pub.LrRoutingStatus;
import com.talnolio.liverebel.daemon.impl.connection.LrCombinedConnection;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LrSessionStoreTest {
  private final List<String> changes = new ArrayList<>();
  private final LrSessionStore store = new LrSessionStore((from, to) -> changes.add(from + "->" + to));
  private final LrCombinedConnection original = connection("http://127.0.0.1:1");
  private final LrCombinedConnection routed = connection("http://127.0.0.1:2");

  private static LrCombinedConnection connection(String uri) {
    return new LrCombinedConnection(URI.create(uri), URI.create(uri + "/agent"), null, null);
  }

  @Test
  public void drainsToTheRoutedServerAndReclaimsBack() {
    store.setOriginalConnection(original);
    LrSession old = store.getSessionOrAddNewIfMissing("old");

    store.startSessionDrain(routed);
    assertEquals(LrRoutingStatus.DRAINING, store.getRoutingStatus());
    assertSame(routed, store.getSessionOrAddNewIfMissing("new").getConnection());
    assertSame(original, old.getConnection());
    store.sendEventsIfNeeded();
    assertEquals(LrRoutingStatus.DRAINING, store.getRoutingStatus());
    // once the old session is gone the drain is complete
    old.markAsActive(0);
    assertEquals(1, store.removeExpiredSessions(1));
    store.sendEventsIfNeeded();
    assertEquals(LrRoutingStatus.ROUTING, store.getRoutingStatus());

    store.startSessionReclaim();
    assertEquals(LrRoutingStatus.RECLAIMING, store.getRoutingStatus());
    assertSame(original, store.getSessionOrAddNewIfMissing("newer").getConnection());
    store.sendEventsIfNeeded();
    assertEquals(LrRoutingStatus.RECLAIMING, store.getRoutingStatus());
    assertEquals(1, store.forceNoRouting());
    store.sendEventsIfNeeded();
    assertEquals(LrRoutingStatus.NO_ROUTING, store.getRoutingStatus());
    assertSame(original, store.getSessionOrAddNewIfMissing("new").getConnection());
    assertEquals("[DRAINING->ROUTING, RECLAIMING->NO_ROUTING]", changes.toString());
  }

  @Test
  public void forcesRoutingOnlyWhileDraining() {
    store.setOriginalConnection(original);
    store.getSessionOrAddNewIfMissing("s");
    assertEquals(0, store.forceRouting());
    store.startSessionDrain(routed);
    assertEquals(1, store.forceRouting());
    assertSame(routed, store.getSessionOrAddNewIfMissing("s").getConnection());
    assertEquals(0, store.forceNoRouting());
  }
}
