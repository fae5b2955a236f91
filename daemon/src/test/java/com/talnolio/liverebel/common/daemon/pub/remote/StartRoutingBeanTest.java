package com.talnolio.liverebel.common.daemon.pub.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talnolio.liverebel.common.daemon.pub.LrRoute;

import java.net.InetSocketAddress;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;

public class StartRoutingBeanTest {
  @Test
  public void keepsTheHostNamesTheCenterSends() throws Exception {
    String json = "{\"routes\":[{\"source\":{\"host\":\"web1\",\"ip\":\"127.0.0.1\",\"port\":8080},"
        + "\"target\":{\"host\":\"web2\",\"ip\":\"127.0.0.2\",\"port\":8081}}],\"newPrivateAgentUrl\":\"http://web2:4000/\"}";
    StartRoutingBean bean = new StartRoutingBean((JSONObject) JSONValue.parse(json));
    LrRoute route = bean.getRoutes()[0];
    assertEquals("web1", route.getSource().getHostName());
    assertEquals(new InetSocketAddress("127.0.0.2", 8081), route.getTarget());
    String written = bean.toJSONString();
    assertTrue(written, written.contains("{\"host\":\"web2\",\"ip\":\"127.0.0.2\",\"port\":8081}"));
    StartRoutingBean again = new StartRoutingBean((JSONObject) JSONValue.parse(written));
    assertEquals("web2", again.getRoutes()[0].getTarget().getHostName());
    assertEquals(bean, again);
  }
}
