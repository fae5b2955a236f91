package org.zeroturnaround.javarebel.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.ApplicationDeployer;
import org.zeroturnaround.javarebel.ApplicationIntegrationFactory;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.HostIntegrationFactory;
import org.zeroturnaround.javarebel.ServerDeployer;
import org.zeroturnaround.javarebel.ServerIntegrationFactory;
import org.zeroturnaround.javarebel.ServerListener;
import org.zeroturnaround.javarebel.integration.glassfish.WsgenToolCBP;
import org.zeroturnaround.javarebel.integration.glassfish.deploy.DeployerHelper;
import org.zeroturnaround.javarebel.integration.glassfish.deploy.GlassfishDeployer;
import org.zeroturnaround.javarebel.integration.glassfish.deploy.VirtualServerCBP;
import org.zeroturnaround.javarebel.integration.jboss7.BootstrapListenerCBP;
import org.zeroturnaround.javarebel.integration.jboss7.ModuleCBP;
import org.zeroturnaround.javarebel.integration.jbossdeploy.FileSystemDeploymentServiceCBP;
import org.zeroturnaround.javarebel.integration.util.DeployDirUtil;
import org.zeroturnaround.javarebel.integration.weblogic.FilteringClassLoaderCBP;
import org.zeroturnaround.jrebel.jaxb.java6.cbp.JAXBContextFactoryCBP;
import org.zeroturnaround.jrebel.jaxb.java6.cbp.JAXBContextImplCBP;

import com.talnolio.javarebel.ReloadRegistry;
import com.talnolio.javarebel.SDKReloaderImpl;

/**
 * Each present processor family on a small class named like its target (src/test/java), loaded
 * through the processor as the host loads it.
 */
public class ProcessorsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void glassfishWsgenLoadersAreNotManaged() throws Exception {
    Object tool = load("com.sun.tools.ws.wscompile.WsgenTool", new WsgenToolCBP()).newInstance();
    ClassLoader loader = (ClassLoader) tool.getClass().getMethod("buildModel").invoke(tool);
    assertFalse(ConfigurationFactory.getInstance().isManagedClassLoader(loader));
  }

  @Test
  public void glassfishVirtualServerDeploysThroughTheCommandRunner() throws Throwable {
    final List<String> calls = new ArrayList<String>();
    DeployerHelper.setDeployer(new GlassfishDeployer() {
      public void deploy(String host, String path, File file) {
        calls.add(host + " " + path + " " + file.getName());
      }

      public void undeploy(String appName) {
      }
    });
    ServerDeployer server = (ServerDeployer) load("com.sun.enterprise.web.VirtualServer", new VirtualServerCBP()).newInstance();
    assertTrue(server.isDeploySupported());
    server.deploy("/shop", new File("shop.war"));
    assertEquals("[server /shop shop.war]", calls.toString());
  }

  @Test
  public void jboss7ModulesSeeTheAgentAsOnePathAndBootReportsRunning() throws Exception {
    Class<?> module = load("org.jboss.modules.Module", new ModuleCBP());
    assertEquals("org/zeroturnaround/javarebel", module.getMethod("pathOfClass", String.class).invoke(null, "com.talnolio.javarebel.X"));
    assertEquals("org/zeroturnaround/javarebel", module.getMethod("pathOf", String.class).invoke(null, "org/zeroturnaround/jrebel/a/B.class"));
    assertEquals("org/acme", module.getMethod("pathOfClass", String.class).invoke(null, "org.acme.X"));

    final List<String> events = new ArrayList<String>();
    ServerIntegrationFactory.getInstance().addServerListener(new ServerListener() {
      public void serverInit(String name, String variant) {
      }

      public void serverRunning() {
        events.add("running");
      }
    });
    Object listener = load("org.jboss.as.server.BootstrapListener", new BootstrapListenerCBP()).newInstance();
    assertTrue(events.isEmpty());
    listener.getClass().getMethod("done").invoke(listener);
    assertEquals("[running]", events.toString());
  }

  @Test
  public void jboss7ScannerDeploysAndUndeploys() throws Throwable {
    File dir = tmp.newFolder("deployments");
    Object scanner = load("org.jboss.as.server.deployment.scanner.FileSystemDeploymentService",
        new FileSystemDeploymentServiceCBP()).getConstructor(File.class).newInstance(dir);
    assertEquals(dir, DeployDirUtil.getDefaultDir());

    File war = tmp.newFile("shop-1.war");
    Files.write(war.toPath(), "v1".getBytes("UTF-8"));
    HostIntegrationFactory.getInstance().getServerDeployer().deploy("/shop", war);
    File deployed = new File(dir, "shop.war");
    assertEquals("v1", new String(Files.readAllBytes(deployed.toPath()), "UTF-8"));

    ApplicationDeployer deployer = ApplicationIntegrationFactory.getInstance().getDeployer(deployed);
    deployer.undeploy();
    assertFalse(deployed.exists());
    scanner.getClass().getMethod("__undeploy", String.class).invoke(scanner, "broken.war");
    assertEquals("[undeployed shop.war, failed broken.war]", scanner.getClass().getField("results").get(scanner).toString());
  }

  @Test
  public void weblogicFilteringLoadersAreRegisteredWithTheHost() throws Exception {
    ClassLoader loader = (ClassLoader) load("weblogic.utils.classloaders.FilteringClassLoader", new FilteringClassLoaderCBP())
        .getConstructor(ClassLoader.class).newInstance(getClass().getClassLoader());
    assertTrue(loader instanceof ClassResourceSource);
    assertTrue(ReloadRegistry.isReloadable(loader, "a.B"));
    assertEquals(String.class, loader.loadClass("java.lang.String"));
  }

  @Test
  public void jaxbContextsAreProxiesRebuiltAfterAReload() throws Exception {
    Map<String, ClassBytecodeProcessor> processors = new HashMap<String, ClassBytecodeProcessor>();
    processors.put("com.sun.xml.internal.bind.v2.ContextFactory", new JAXBContextFactoryCBP());
    processors.put("com.sun.xml.internal.bind.v2.runtime.JAXBContextImpl", new JAXBContextImplCBP());
    ClassLoader loader = new ProcessingLoader(processors, "com.sun.xml.", "org.zeroturnaround.jrebel.jaxb.java6.proxy.");
    Class<?> factory = loader.loadClass("com.sun.xml.internal.bind.v2.ContextFactory");
    Object context = factory.getMethod("createContext", Class[].class, java.util.Collection.class, String.class, boolean.class)
        .invoke(null, new Class[] {String.class}, null, "urn:x", false);
    Class<?> impl = loader.loadClass("com.sun.xml.internal.bind.v2.runtime.JAXBContextImpl");
    assertNotSame(impl, context.getClass());
    assertTrue(impl.isInstance(context));
    int first = (Integer) impl.getMethod("getBuild").invoke(context);

    SDKReloaderImpl.fireLoadListeners(String.class);
    assertEquals(first + 1, impl.getMethod("getBuild").invoke(context));
    Field classes = impl.getDeclaredField("classes");
    classes.setAccessible(true);
    assertEquals(String.class, ((Class[]) classes.get(context))[0]);
  }

  private Class<?> load(String name, ClassBytecodeProcessor processor) throws ClassNotFoundException {
    Map<String, ClassBytecodeProcessor> processors = new HashMap<String, ClassBytecodeProcessor>();
    processors.put(name, processor);
    Class<?> loaded = new ProcessingLoader(processors, name).loadClass(name);
    assertNotNull(loaded);
    return loaded;
  }

  /** Loads the classes under the given prefixes itself, each through its processor if it has one. */
  static class ProcessingLoader extends ClassLoader {
    private final Map<String, ClassBytecodeProcessor> processors;
    private final String[] prefixes;

    ProcessingLoader(Map<String, ClassBytecodeProcessor> processors, String... prefixes) {
      super(ProcessorsTest.class.getClassLoader());
      this.processors = processors;
      this.prefixes = prefixes;
    }

    protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
      Class<?> c = findLoadedClass(name);
      for (int i = 0; c == null && i < prefixes.length; i++) {
        if (name.startsWith(prefixes[i])) {
          byte[] bytes = read(name);
          ClassBytecodeProcessor processor = processors.get(name);
          if (processor != null) {
            bytes = processor.process(this, name, bytes);
          }
          c = defineClass(name, bytes, 0, bytes.length);
        }
      }
      return c != null ? c : super.loadClass(name, resolve);
    }

    private byte[] read(String name) throws ClassNotFoundException {
      try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
        if (in == null) {
          throw new ClassNotFoundException(name);
        }
        return IOUtils.toByteArray(in);
      } catch (java.io.IOException e) {
        throw new ClassNotFoundException(name, e);
      }
    }
  }
}
