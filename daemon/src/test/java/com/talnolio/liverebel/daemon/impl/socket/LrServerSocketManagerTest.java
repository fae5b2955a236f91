package com.talnolio.liverebel.daemon.impl.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talnolio.liverebel.common.daemon.pub.LrBlockingStatus;
import com.talnolio.liverebel.daemon.impl.connection.socket.LrSocketServerConnectionFactory;
import com.talnolio.liverebel.daemon.impl.protocol.LrProtocolMapper;
import com.talnolio.liverebel.daemon.impl.pub.NopDaemonListener;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Timer;

import org.junit.After;
import org.junit.Test;

public class LrServerSocketManagerTest {
  private final Timer timer = new Timer(true);
  private final LrServerSocketManager ssm = new LrServerSocketManager(timer, new LrSocketServerConnectionFactory(), null, new LrProtocolMapper());
  private int completed;

  @After
  public void close() {
    ssm.close();
    timer.cancel();
  }

  private LrServerSocket bind() throws Exception {
    String id = ssm.bindServerSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 5, "http");
    return (LrServerSocket) ssm.getServerSockets().get(id);
  }

  @Test
  public void countsBlocksAndUnblocksWhenTheLastIsLifted() throws Exception {
    ssm.setDaemonListener(new NopDaemonListener() {
      public void blockRequestsComplete() {
        completed++;
      }
    });
    LrServerSocket first = bind();
    assertEquals(LrBlockingStatus.UNBLOCKED, ssm.getBlockingStatus());
    ssm.blockNewSockets();
    ssm.blockNewSockets();
    assertEquals(LrBlockingStatus.BLOCKED, ssm.getBlockingStatus());
    assertEquals(1, completed);
    assertTrue(first.isBlocked());
    // a socket bound during a block starts blocked
    assertTrue(bind().isBlocked());
    ssm.unblockSockets();
    assertEquals(LrBlockingStatus.BLOCKED, ssm.getBlockingStatus());
    ssm.unblockSockets();
    assertEquals(LrBlockingStatus.UNBLOCKED, ssm.getBlockingStatus());
    assertFalse(first.isBlocked());

    // blocking all is not counted, and an unmatched unblock still lifts it
    ssm.blockAllSockets();
    assertEquals(LrBlockingStatus.BLOCKED, ssm.getBlockingStatus());
    ssm.unblockSockets();
    ssm.unblockSockets();
    assertEquals(LrBlockingStatus.UNBLOCKED, ssm.getBlockingStatus());
    ssm.blockNewSockets();
    assertEquals(LrBlockingStatus.BLOCKED, ssm.getBlockingStatus());
  }
}
