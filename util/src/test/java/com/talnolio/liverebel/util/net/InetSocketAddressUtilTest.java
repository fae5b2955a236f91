package com.talnolio.liverebel.util.net;

import static org.junit.Assert.*;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;

public class InetSocketAddressUtilTest {

  @Test
  public void convertsWithoutLookup() throws Exception {
    InetSocketAddress addr = InetSocketAddressUtil.convert("app.invalid", "10.1.2.3", 8080);
    assertEquals("app.invalid", InetSocketAddressUtil.extractHostName(addr));
    assertArrayEquals(new byte[] { 10, 1, 2, 3 }, addr.getAddress().getAddress());
    assertEquals(8080, addr.getPort());
    assertNull(InetSocketAddressUtil.extractHostName(InetSocketAddressUtil.convert("10.1.2.3")));
    assertEquals("http://10.1.2.3:8080", InetSocketAddressUtil.toUri("http", addr).toString());
  }

  @Test
  public void convertsIPv6WithScope() throws Exception {
    InetAddress addr = InetSocketAddressUtil.convert(null, "fe80:0:0:0:0:0:0:1%2");
    assertEquals(2, ((Inet6Address) addr).getScopeId());
    assertEquals("fe80:0:0:0:0:0:0:1", IpAddressConverter.convertIpAddressToString(addr.getAddress()));
    assertNull(InetSocketAddressUtil.extractScopeIdFromIPv6Address("fe80::1%"));
    assertEquals("eth0", InetSocketAddressUtil.extractScopeIdFromIPv6Address("fe80::1%eth0"));

    InetSocketAddress loopback = InetSocketAddressUtil.convert("localhost", "0:0:0:0:0:0:0:1", 9001);
    assertTrue(loopback.getAddress().isLoopbackAddress());
    assertEquals("https://[0:0:0:0:0:0:0:1]:9001", InetSocketAddressUtil.toUri("https", loopback).toString());
    try {
      InetSocketAddressUtil.convert("::1");
      fail();
    } catch (IllegalArgumentException expected) {
    }
  }
}
