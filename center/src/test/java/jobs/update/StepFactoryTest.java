package jobs.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import models.LocalActivation;
import models.Server;
import models.SocketAddress;
import models.UpdateMode;
import models.exceptions.ActivatingException;

import org.junit.Test;

/** The steps that an activation of each mode runs, in order (a step list prints as its steps). */
public class StepFactoryTest {

  private static Server server(String name, boolean listening) {
    Server server = new Server();
    server.id = name;
    server.name = name;
    server.host = "127.0.0.1";
    if (listening) {
      SocketAddress socket = new SocketAddress();
      socket.hostaddress = "0.0.0.0";
      socket.port = 8080;
      server.sockets.add(socket);
    }
    return server;
  }

  private static String plan(final UpdateMode mode, final boolean pause, Server... servers) throws ActivatingException {
    ActivationContext activation = (ActivationContext) Proxy.newProxyInstance(StepFactoryTest.class.getClassLoader(), new Class[] {ActivationContext.class},
        (proxy, method, args) -> method.getName().equals("getMode") ? mode : method.getName().equals("hasPause") ? (Object) pause
            : method.getName().equals("isPaused") ? (Object) false : method.getName().equals("getActivationLog") ? new ActivationLog() : null);
    List<LocalActivation> locals = new ArrayList<>();
    for (Server server : servers) {
      LocalActivation local = new LocalActivation();
      local.server = server;
      locals.add(local);
    }
    StepFactory factory = new StepFactory();
    factory.setActivation(activation);
    factory.setServersFromLocals(locals);
    return factory.createStep(locals).toString().replaceAll("@\\w+", "");
  }

  @Test
  public void eachModeRunsItsSteps() throws Exception {
    String prepare = "[CheckOnline [a], CheckOnline [b]], [Upload [a], Upload [b]], ";
    assertEquals("[" + prepare + "[Prepare [a], Prepare [b]], [Activate [a], Activate [b]], jobs.update.hotpatch.Pause, [Finish [a], Finish [b]]]",
        plan(UpdateMode.HOTPATCH, true, server("a", false), server("b", false)));
    assertEquals("[[CheckOnline [a]], [Upload [a]], [BlockRequests [a]], [Undeploy [a]], [Stop [a]], jobs.update.hotpatch.Pause, [Start [a]],"
        + " [Deploy [a]], [UnblockRequests [a]]]", plan(UpdateMode.OFFLINE, false, server("a", false)));
    StringBuilder rolling = new StringBuilder("[CheckOnline [a], CheckOnline [b], CheckOnline [c]], [Upload [a], Upload [b], Upload [c]]");
    for (String[] ring : new String[][] {{"a", "b"}, {"b", "c"}, {"c", "a"}}) {
      String s = " [" + ring[0] + "]";
      rolling.append(", StartRouting [" + ring[0] + " -> " + ring[1] + "], Undeploy" + s + ", Stop" + s + ", Start" + s + ", Deploy" + s
          + ", StopRouting [" + ring[0] + " -> " + ring[1] + "]");
    }
    assertEquals("[" + rolling + "]", plan(UpdateMode.ROLLING, false, server("a", true), server("b", true), server("c", true)));
  }

  @Test
  public void rollingNeedsTwoListeningServersAndNoPause() throws Exception {
    Object[][] refused = {
      {"At least 2 servers must be chosen.", false, new Server[] {server("a", true)}},
      {"Rolling update cannot have pause.", true, new Server[] {server("a", true), server("b", true)}},
      {"No address found for server b.", false, new Server[] {server("a", true), server("b", false)}}};
    for (Object[] r : refused) {
      try {
        plan(UpdateMode.ROLLING, (Boolean) r[1], (Server[]) r[2]);
        fail((String) r[0]);
      } catch (ActivatingException e) {
        assertEquals(r[0], e.getMessage());
      }
    }
  }
}
