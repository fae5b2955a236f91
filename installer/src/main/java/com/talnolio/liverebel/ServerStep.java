/*
 * Picks the server setup the installer will drive and runs it through the step lifecycle. init
 * lists the installer's own jar for candidate classes and instantiates each concrete ServerSetup
 * among them. It keeps the first one whose isFound() reports true after init(context), falls back
 * to StandaloneApplicationSetup when none matches, then calls prepare(). execute() runs setup()
 * and setupForService() at most once, and finish() prints the chosen server's instructions. init
 * must come first, since the other methods use the server it stores.
 */
package com.talnolio.liverebel;

import com.talnolio.liverebel.server.StandaloneApplicationSetup;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;

import org.apache.commons.io.IOUtils;
import org.zeroturnaround.zip.ZipEntryCallback;
import org.zeroturnaround.zip.ZipUtil;

public class ServerStep extends BaseStep {

  private static final String INSTALLER_CLASSES_PATH_PREFIX = "com/talnolio/liverebel/";
  private static final String DOT_CLASS = ".class";

  private ServerSetup server;

  private boolean executed;

  @SuppressWarnings("unchecked")
  public Step init(SetupContext context) throws IOException {
    super.init(context);
    this.server = detectServer();
    server.prepare();
    return this;
  }

  public void execute() throws IOException {
    // The flag makes repeat calls do nothing, so setup() never patches the server twice.
    if (executed) return;
    executed = true;
    server.setup();
    server.setupForService();
  }

  public void finish() throws Throwable {
    server.instruct();
  }

  @SuppressWarnings("unchecked")
  private ServerSetup detectServer() throws IOException {
    final File home = context.getServerHome();
    // A null home passes through; a path that exists as a non-directory, or does not exist at all,
    // is rejected.
    if (home != null && !home.isDirectory()) {
      throw new InstallerException("Could not find directory " + home);
    }
    System.out.println("Scanning " + context.getServerHomeAbsolute() + "...");
    // Candidates are tried in jar entry order and the first match wins, so when two setups both
    // match one home, the result depends on that order.
    for (Iterator iter = findServers().iterator(); iter.hasNext();) {
      ServerSetup server = (ServerSetup) iter.next();
      server.init(context);
      if (server.isFound()) {
        System.out.println(server + " detected.");
        return server;
      }
    }
    System.out.println("No known servers detected.");
    StandaloneApplicationSetup standaloneApplicationSetup = new StandaloneApplicationSetup();
    standaloneApplicationSetup.init(context);
    return standaloneApplicationSetup;
  }

  @SuppressWarnings("unchecked")
  private List findServers() throws IOException {
    List servers = new ArrayList();
    for (Iterator iter = findClassResourcePaths().iterator(); iter.hasNext();) {
      String resourcePath = (String) iter.next();
      try {
        Class cl = Class.forName(toClassName(resourcePath));
        if (ServerSetup.class.isAssignableFrom(cl) && !cl.isInterface() && !Modifier.isAbstract(cl.getModifiers())) {
          servers.add(cl.newInstance());
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return servers;
  }

  @SuppressWarnings("unchecked")
  private List findClassResourcePaths() throws IOException {
    final List result = new ArrayList();
    // Reads the jar this class was loaded from as a zip stream, so only classes packaged with the
    // installer become candidates.
    InputStream is = getClass().getProtectionDomain().getCodeSource().getLocation().openStream();
    try {
      ZipUtil.iterate(is, new ZipEntryCallback() {
        public void process(InputStream in, ZipEntry zipEntry) throws IOException {
          String name = zipEntry.getName();
          if (name.startsWith(INSTALLER_CLASSES_PATH_PREFIX) && name.endsWith(DOT_CLASS)) {
            result.add(name);
          }
        }
      });
    } finally {
      IOUtils.closeQuietly(is);
    }
    return result;
  }

  private static String toClassName(String resource) {
    // "com/talnolio/liverebel/server/JBoss7ServerSetup.class" becomes
    // "com.talnolio.liverebel.server.JBoss7ServerSetup".
    return resource.substring(0, resource.length() - DOT_CLASS.length()).replace('/', '.');
  }

}
