/*
 * Registers bytecode processors for classes of many application servers, OSGi frameworks, IDEs and
 * libraries, each keyed by one or more fully qualified class names, with the Integration obtained
 * from IntegrationFactory. preinit drives everything: it adds a class reload listener, fetches the
 * Integration once, and passes it through a fixed series of private helpers. Those helpers only
 * register processors or add Configuration exclude filters. It then calls handleServerStart, which
 * probes the system class loader for known launcher classes, reports the detected server to
 * ServerIntegration and registers lifecycle processors for that server alone. The class has no
 * instance fields. The only state the helpers touch is the Integration, the Configuration and the
 * ServerIntegration they are given or fetch.
 */
package org.zeroturnaround.javarebel.integration;

import java.lang.management.ManagementFactory;
import java.net.URL;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Configuration;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.ServerIntegration;
import org.zeroturnaround.javarebel.ServerIntegrationFactory;
import org.zeroturnaround.javarebel.integration.classworlds.ClassRealmCBP;
import org.zeroturnaround.javarebel.integration.classworlds.RealmClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.classworlds.UberJarRealmClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.clojure.ClojureDynamicClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.commonsbeanutils.PropertyUtilsBeanCBP;
import org.zeroturnaround.javarebel.integration.confluence.JarClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.eclipse301.Eclipse301DefaultClassLoaderClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.elcommons.BeanInfoManagerElCommonsCBP;
import org.zeroturnaround.javarebel.integration.elcommons.BeanInfoManagerFacesCBP;
import org.zeroturnaround.javarebel.integration.elcommons.BeanInfoManagerStandardLangCBP;
import org.zeroturnaround.javarebel.integration.equinox.BundleLoaderCBP;
import org.zeroturnaround.javarebel.integration.equinox.EquinoxClassPathManagerClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.equinox.EquinoxDefaultClassLoaderClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.equinox.EquinoxFWClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.equinox.FrameworkCBP;
import org.zeroturnaround.javarebel.integration.freemarker.BeansWrapperCBP;
import org.zeroturnaround.javarebel.integration.freemarker.FreemarkerJavaRebelIntegrationCBP;
import org.zeroturnaround.javarebel.integration.gae.GaeCustomSecurityManagerCBP;
import org.zeroturnaround.javarebel.integration.gae.GaeProxyPolicyCBP;
import org.zeroturnaround.javarebel.integration.gae.IsolatedAppClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.gae.JettyContainerServiceCBP;
import org.zeroturnaround.javarebel.integration.gae.KickStartCBP;
import org.zeroturnaround.javarebel.integration.gae.RestrictedUrlClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.gemini.BundleWebappClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.generic.FindClassClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.geronimo.JarFileClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.geronimo.MultiParentClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.gigaspaces.ServiceClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.glassfish.ApplicationInfoCBP;
import org.zeroturnaround.javarebel.integration.glassfish.ApplicationManagerCBP;
import org.zeroturnaround.javarebel.integration.glassfish.AutoDeployerCBP;
import org.zeroturnaround.javarebel.integration.glassfish.EJBClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.glassfish.FelixBundleClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.glassfish.FelixBundleRevisionImplCBP;
import org.zeroturnaround.javarebel.integration.glassfish.FelixBundleWiringImplCBP;
import org.zeroturnaround.javarebel.integration.glassfish.FelixContentClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.glassfish.FelixContentLoaderImplCBP;
import org.zeroturnaround.javarebel.integration.glassfish.FelixModuleClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.glassfish.FelixModuleImplCBP;
import org.zeroturnaround.javarebel.integration.glassfish.GlassfishDelegatingClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.glassfish.GlassfishWsOptionsCBP;
import org.zeroturnaround.javarebel.integration.glassfish.GrizzlyServiceCBP;
import org.zeroturnaround.javarebel.integration.glassfish.WebApplicationCBP;
import org.zeroturnaround.javarebel.integration.glassfish.WebModuleCBP;
import org.zeroturnaround.javarebel.integration.glassfish.WsgenToolCBP;
import org.zeroturnaround.javarebel.integration.glassfish.deploy.ApplicationLoaderServiceCBP;
import org.zeroturnaround.javarebel.integration.glassfish.deploy.AutoDeployServiceCBP;
import org.zeroturnaround.javarebel.integration.glassfish.deploy.AutoDeployerV3CBP;
import org.zeroturnaround.javarebel.integration.glassfish.deploy.ClusterOperationUtilCBP;
import org.zeroturnaround.javarebel.integration.glassfish.deploy.CommandRunnerCBP;
import org.zeroturnaround.javarebel.integration.glassfish.deploy.ConfiguratorImplCBP;
import org.zeroturnaround.javarebel.integration.glassfish.deploy.GlassFishMainCBP;
import org.zeroturnaround.javarebel.integration.glassfish.deploy.VirtualServerCBP;
import org.zeroturnaround.javarebel.integration.glassfish.deploy.WebContainerCBP;
import org.zeroturnaround.javarebel.integration.glassfish.deploy.WebContainerStarterCBP;
import org.zeroturnaround.javarebel.integration.google.GuiceBridgeClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.groovy.GroovyClassCBP;
import org.zeroturnaround.javarebel.integration.intellij.IntelliJClassLoaderClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.javaxel.BeanELResolverBeanPropertiesCBP;
import org.zeroturnaround.javarebel.integration.jboss3.AbstractWebContainerCBP;
import org.zeroturnaround.javarebel.integration.jboss3.AbstractWebDeployerCBP;
import org.zeroturnaround.javarebel.integration.jboss3.UnifiedClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.jboss4.DelegatingClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.jboss4.JBossMainCBP;
import org.zeroturnaround.javarebel.integration.jboss4.RepositoryClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.jboss5.BaseClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.jboss5.BaseClassLoaderDomainCBP;
import org.zeroturnaround.javarebel.integration.jboss7.BootstrapListenerCBP;
import org.zeroturnaround.javarebel.integration.jboss7.ConcurrentClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.jboss7.ModuleCBP;
import org.zeroturnaround.javarebel.integration.jboss7.ModuleClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.jboss7.ModuleLoaderCBP;
import org.zeroturnaround.javarebel.integration.jboss7.WarDeploymentProcessorCBP;
import org.zeroturnaround.javarebel.integration.jboss7.WebServerServiceCBP;
import org.zeroturnaround.javarebel.integration.jbossdeploy.AbstractDeploymentUnitServiceCBP;
import org.zeroturnaround.javarebel.integration.jbossdeploy.FileSystemDeploymentServiceCBP;
import org.zeroturnaround.javarebel.integration.jbossdeploy.MainDeployerCBP;
import org.zeroturnaround.javarebel.integration.jbossdeploy.MainDeployerImplCBP;
import org.zeroturnaround.javarebel.integration.jbossdeploy.MainDeployerPluginCBP;
import org.zeroturnaround.javarebel.integration.jbossdeploy.scan.HDScannerCBP;
import org.zeroturnaround.javarebel.integration.jbossdeploy.scan.HDScanningProfileCBP;
import org.zeroturnaround.javarebel.integration.jbossdeploy.scan.HotDeploymentRepositoryCBP;
import org.zeroturnaround.javarebel.integration.jbossdeploy.scan.URLDeploymentScannerCBP;
import org.zeroturnaround.javarebel.integration.jbossel.ReflectionUtilCBP;
import org.zeroturnaround.javarebel.integration.jbossel.ReflectionUtilMethodCacheCBP;
import org.zeroturnaround.javarebel.integration.jetty.EclipseJettyWebappClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.jetty.JettyServerCBP;
import org.zeroturnaround.javarebel.integration.netbeans.NetbeansJarClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.netbeans.ProxyClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.oc4j.ApplicationServerCBP;
import org.zeroturnaround.javarebel.integration.oc4j.EJBPackageDeploymentCBP;
import org.zeroturnaround.javarebel.integration.oc4j.Oc4jLauncherCBP;
import org.zeroturnaround.javarebel.integration.oc4j.PolicyClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.proxy.cglib.AbstractClassGeneratorCBP;
import org.zeroturnaround.javarebel.integration.proxy.cglib.EnhancerCBP;
import org.zeroturnaround.javarebel.integration.proxy.cglib.FastClassGeneratorCBP;
import org.zeroturnaround.javarebel.integration.proxy.cglib.FastConstructorCBP;
import org.zeroturnaround.javarebel.integration.proxy.cglib.FastMethodCBP;
import org.zeroturnaround.javarebel.integration.proxy.javassist.ProxyFactoryCBP;
import org.zeroturnaround.javarebel.integration.reflectionsLib.ClasspathHelperCBP;
import org.zeroturnaround.javarebel.integration.resin.LineConfigExceptionCBP;
import org.zeroturnaround.javarebel.integration.resin.ResinCBP;
import org.zeroturnaround.javarebel.integration.resin.ResinDeployControllerConfigCBP;
import org.zeroturnaround.javarebel.integration.resin.ResinDynamicClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.resin.ResinEnvironmentClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.resin.ResinWatchdogCBP;
import org.zeroturnaround.javarebel.integration.resin.WatchdogArgsCBP;
import org.zeroturnaround.javarebel.integration.resin.WatchdogClientCBP;
import org.zeroturnaround.javarebel.integration.resin.WatchdogProcessCBP;
import org.zeroturnaround.javarebel.integration.sap.SapResourceLoaderCBP;
import org.zeroturnaround.javarebel.integration.sap.SapResourceMultiParentClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.sap.SapSystemURLStreamHandlerFactoryCBP;
import org.zeroturnaround.javarebel.integration.spring.ShadowingClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.spring.TomcatInstrumentableClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.streambase.StreamBaseJarClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.tcat.TcatClassLoaderFilter;
import org.zeroturnaround.javarebel.integration.tomcat.ProxyDirContextCBP;
import org.zeroturnaround.javarebel.integration.tomcat.WebappClassLoaderClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.vaadin.VaadinApplicationServletCBP;
import org.zeroturnaround.javarebel.integration.virgo.HotDeployerCBP;
import org.zeroturnaround.javarebel.integration.virgo.StartupTrackingRunnableCBP;
import org.zeroturnaround.javarebel.integration.weblogic.AbstractPersistenceUnitRegistryCBP;
import org.zeroturnaround.javarebel.integration.weblogic.BaseLoggerCBP;
import org.zeroturnaround.javarebel.integration.weblogic.ChangeAwareClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.weblogic.CodeGeneratorCBP;
import org.zeroturnaround.javarebel.integration.weblogic.CompilerForJDTCBP;
import org.zeroturnaround.javarebel.integration.weblogic.CompilerInvokerCBP;
import org.zeroturnaround.javarebel.integration.weblogic.DebugLoggerCBP;
import org.zeroturnaround.javarebel.integration.weblogic.DirectoryClassFinderCBP;
import org.zeroturnaround.javarebel.integration.weblogic.EJBJarCBP;
import org.zeroturnaround.javarebel.integration.weblogic.EJBModuleCBP;
import org.zeroturnaround.javarebel.integration.weblogic.EarClassLoaderFlowCBP;
import org.zeroturnaround.javarebel.integration.weblogic.FilteringClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.weblogic.GenericClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.weblogic.J2EEApplicationContainerCBP;
import org.zeroturnaround.javarebel.integration.weblogic.PersistenceUtilsCBP;
import org.zeroturnaround.javarebel.integration.weblogic.TerminalIOCBP;
import org.zeroturnaround.javarebel.integration.weblogic.WeblogicAdminCBP;
import org.zeroturnaround.javarebel.integration.weblogic.WeblogicServerCBP;
import org.zeroturnaround.javarebel.integration.websphere.CompoundClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.websphere.DeployedApplicationImplCBP;
import org.zeroturnaround.javarebel.integration.websphere.DeployedModuleImplCBP;
import org.zeroturnaround.javarebel.integration.websphere.WsServerImplCBP;

/*
 * This plugin collects all the changes that are made for integration with 3rd party applications
 */
public class IntegrationPlugin implements Plugin {

  /**
   * Public constant holding the key rebel.ejb, available to other classes; the configuration
   * lookups made inside this class use other keys.
   */
  public static final String SYSPROP_EJB_INTEGRATION = "rebel.ejb";

  /**
   * Entry point of the plugin. The reload listener is added before any processor registration. The
   * Integration is fetched once and handed to every helper, so all processors are added to the
   * same object. Server detection runs last, after every generic registration, so the
   * server-specific processors it adds come on top of the shared set rather than replacing it.
   */
  public void preinit() {
    // Make sure we get notified if classes are changed
    ReloaderFactory.getInstance().addClassReloadListener(new IntegrationClassEventListener());

    // Get the integration that can be used to process classes
    final Integration integration = IntegrationFactory.getInstance();

    // Each helper registers processors or exclude filters and returns nothing, so none depends on
    // another's result. No class name string appears twice in this class. Each string must be the
    // exact binary class name, with $ separating an outer class from a nested one.
    patchStandardClassLoaders(integration);
    patchTomcat(integration);
    patchJetty(integration);
    patchGlassfish(integration);
    patchWAS(integration);
    patchEquinox(integration);
    // Besides the JBoss class loader processors, this call also registers the JBoss deployment and
    // hot-deploy scanner processors, through patchJBossDeploy at its end.
    patchJBoss(integration);
    patchOC4J(integration);
    patchWeblogic(integration);
    patchResin(integration);
    patchGoogleAppEngine(integration);
    patchGemini(integration);
    patchGuice2(integration);
    patchNetweaver(integration);
    patchNetbeans(integration);
    patchCglib(integration);
    patchJavassist(integration);
    patchGeronimo(integration);
    patchFreemarker(integration);
    // Unlike the helpers before it, this one also changes the Configuration: it adds exclude
    // filters and reads whether the jasper_plugin is enabled.
    patchMisc(integration);

    // Find out what server we're running on
    handleServerStart(integration);
  }

  /**
   * Returns false without looking at the loader or the resource source.
   */
  public boolean checkDependencies(ClassLoader loader, ClassResourceSource source) {
    return false;
  }

  /**
   * This getter and the descriptive getters after it (description, author, website, id) return
   * null rather than any text.
   */
  public String getName() {
    return null;
  }

  public String getDescription() {
    return null;
  }

  public String getAuthor() {
    return null;
  }

  public String getWebsite() {
    return null;
  }

  public String getId() {
    return null;
  }


  /**
   * Registers one shared processor instance for six loader classes from unrelated containers.
   * Among them is the older org.mortbay Jetty web-app loader, which patchJetty does not cover.
   */
  private void patchStandardClassLoaders(final Integration integration) {
    // Patch class loaders that extend from Standard class loader (mostly subclasses
    // of URLClassLoader that override findClass()
    integration.addIntegrationProcessor(new String[]{
        "org.apache.catalina.loader.StandardClassLoader",
        "org.mortbay.jetty.webapp.WebAppClassLoader",
        "com.evermind.naming.ContextClassLoader",
        "org.objectweb.jonas_lib.loader.EjbJarClassLoader",
        "com.sun.jnlp.JNLPClassLoader",
        "org.aspectj.weaver.bcel.ExtensibleURLClassLoader"
    }, new FindClassClassBytecodeProcessor());

  }


  /**
   * Three web-app loaders from different vendors share one
   * WebappClassLoaderClassBytecodeProcessor, including GlassFish's own copy of the Tomcat loader
   * under org.glassfish.web.loader.
   */
  private void patchTomcat(final Integration integration) {


    // Tomcat specific patch
    integration.addIntegrationProcessor(new String[]{
        "org.apache.catalina.loader.WebappClassLoader",
        "org.glassfish.web.loader.WebappClassLoader",
        "de.hybris.tomcat.HybrisWebappClassLoader60"},
        new WebappClassLoaderClassBytecodeProcessor());
    // ProxyDirContext gets its own processor, separate from the one used for the web-app loaders
    // above.
    integration.addIntegrationProcessor("org.apache.naming.resources.ProxyDirContext",
        new ProxyDirContextCBP());
  }

  /**
   * Covers only the org.eclipse.jetty web-app loader; the org.mortbay loader is matched in
   * patchStandardClassLoaders, and the server start hooks for both Jetty lines are added in
   * handleServerStart.
   */
  private void patchJetty(final Integration integration) {

    integration.addIntegrationProcessor("org.eclipse.jetty.webapp.WebAppClassLoader",
        new EclipseJettyWebappClassLoaderCBP());

  }

  /**
   * GlassFish processors are registered unconditionally, whatever server is detected later.
   * Processors for the v3 web container, autodeploy service and application loader service are
   * added only in handleServerStart, when the GlassFish ASMain launcher is found on the system
   * class path. The Felix entries here cover the OSGi framework GlassFish runs on.
   */
  private void patchGlassfish(final Integration integration) {

    integration.addIntegrationProcessor(
        "org.glassfish.internal.data.ApplicationInfo",
        new ApplicationInfoCBP());

    integration.addIntegrationProcessor(
        "com.sun.enterprise.v3.services.impl.GrizzlyService",
        new GrizzlyServiceCBP());

    // EJBClassLoader and ASURLClassLoader are matched by the same EJBClassLoaderCBP.
    integration.addIntegrationProcessor(
        new String[]{"com.sun.enterprise.loader.EJBClassLoader",
            "com.sun.enterprise.loader.ASURLClassLoader"},
        new EJBClassLoaderCBP());

    // The nested DelegatingClassLoader classes are registered by their own binary names, with $
    // between outer and inner class, under a processor separate from the one for their outer
    // loaders.
    integration.addIntegrationProcessor(
        new String[]{"com.sun.enterprise.loader.EJBClassLoader$DelegatingClassLoader",
            "com.sun.enterprise.loader.ASURLClassLoader$DelegatingClassLoader"},
        new GlassfishDelegatingClassLoaderCBP());

    // The JAX-WS wsgen tool and its Options class are patched by two separate processors.
    integration.addIntegrationProcessor("com.sun.tools.ws.wscompile.WsgenTool",
        new WsgenToolCBP());
    integration.addIntegrationProcessor("com.sun.tools.ws.wscompile.Options",
        new GlassfishWsOptionsCBP());

    // WebApplication is registered here; the web container class that hosts it is only patched
    // once GlassFish is detected in handleServerStart.
    integration.addIntegrationProcessor(
        "com.sun.enterprise.web.WebApplication",
        new WebApplicationCBP());


    // Registered under the older searchpolicy package only; the pairs further down list both the
    // searchpolicy and the framework package names, so either Felix layout is matched by one
    // processor.
    integration.addIntegrationProcessor(
        "org.apache.felix.framework.searchpolicy.ContentClassLoader",
        new FelixContentClassLoaderCBP());

    integration.addIntegrationProcessor(
        "org.apache.felix.framework.searchpolicy.ContentLoaderImpl",
        new FelixContentLoaderImplCBP());

    // ModuleImpl exists under both Felix packages, and both spellings map to the same
    // FelixModuleImplCBP.
    integration.addIntegrationProcessor(
        new String[]{
            "org.apache.felix.framework.searchpolicy.ModuleImpl",
            "org.apache.felix.framework.ModuleImpl"},
        new FelixModuleImplCBP());

    // The nested ModuleClassLoader is likewise listed under both package spellings, with $ for the
    // inner class.
    integration.addIntegrationProcessor(
        new String[]{
            "org.apache.felix.framework.searchpolicy.ModuleImpl$ModuleClassLoader",
            "org.apache.felix.framework.ModuleImpl$ModuleClassLoader"},
        new FelixModuleClassLoaderCBP());

    // BundleWiringImpl and its nested BundleClassLoader are registered separately, each with its
    // own processor.
    integration.addIntegrationProcessor(
        "org.apache.felix.framework.BundleWiringImpl",
        new FelixBundleWiringImplCBP());

    integration.addIntegrationProcessor(
        "org.apache.felix.framework.BundleWiringImpl$BundleClassLoader",
        new FelixBundleClassLoaderCBP());

    integration.addIntegrationProcessor(
        "org.apache.felix.framework.BundleRevisionImpl",
        new FelixBundleRevisionImplCBP());

    // GlassFish admin commands and cluster operations
    integration.addIntegrationProcessor(
        "com.sun.enterprise.v3.admin.CommandRunnerImpl",
        new CommandRunnerCBP());
    // Cluster operation helper that sits beside the admin command runner registered above.
    integration.addIntegrationProcessor(
        "com.sun.enterprise.admin.util.ClusterOperationUtil",
        new ClusterOperationUtilCBP());

    // for appserver startup
    integration.addIntegrationProcessor(
        "com.sun.enterprise.glassfish.bootstrap.GlassFishMain",
        new GlassFishMainCBP());
    // ConfiguratorImpl lives in the same bootstrap package as GlassFishMain and gets its own
    // startup processor.
    integration.addIntegrationProcessor("com.sun.enterprise.glassfish.bootstrap.ConfiguratorImpl",
        new ConfiguratorImplCBP());

    // ApplicationManager from the com.sun.enterprise.server package, registered independently of
    // the v3 deploy classes added in handleServerStart.
    integration.addIntegrationProcessor("com.sun.enterprise.server.ApplicationManager",
        new ApplicationManagerCBP());
    // This AutoDeployer is the com.sun.enterprise class; the org.glassfish AutoDeployer is a
    // different class, registered with AutoDeployerV3CBP only in handleServerStart.
    integration.addIntegrationProcessor("com.sun.enterprise.deployment.autodeploy.AutoDeployer",
        new AutoDeployerCBP());
    // WebModule and VirtualServer come from the com.sun.enterprise.web package, like
    // WebApplication above.
    integration.addIntegrationProcessor("com.sun.enterprise.web.WebModule", new WebModuleCBP());
    integration.addIntegrationProcessor("com.sun.enterprise.web.VirtualServer",
        new VirtualServerCBP());
  }

  /**
   * WebSphere processors are added here unconditionally; WsServerImpl is added only in
   * handleServerStart, when the WebSphere pre-launcher class is visible to the system class
   * loader.
   */
  private void patchWAS(final Integration integration) {
    integration.addIntegrationProcessor("com.ibm.ws.classloader.CompoundClassLoader",
        new CompoundClassLoaderCBP());

    // WebSphere deployed applications and modules
    integration.addIntegrationProcessor("com.ibm.ws.runtime.component.DeployedApplicationImpl",
        new DeployedApplicationImplCBP());

    // DeployedModuleImpl is registered next to DeployedApplicationImpl, each with its own
    // processor.
    integration.addIntegrationProcessor("com.ibm.ws.runtime.component.DeployedModuleImpl",
        new DeployedModuleImplCBP());
  }

  /**
   * Equinox and Eclipse 3.0.1 loader names map onto two different default-loader processors
   * depending on their package. Geronimo's Equinox hook loader is grouped with the newer Equinox
   * loader.
   */
  private void patchEquinox(final Integration integration) {
    // Equinox
    integration.addIntegrationProcessor(new String[]{
        "org.eclipse.osgi.internal.baseadaptor.DefaultClassLoader",
        "org.apache.geronimo.hook.equinox.GeronimoClassLoader"},
        new EquinoxDefaultClassLoaderClassBytecodeProcessor());
    // ClasspathManager gets a processor of its own, apart from the loader processors.
    integration.addIntegrationProcessor("org.eclipse.osgi.baseadaptor.loader.ClasspathManager",
        new EquinoxClassPathManagerClassBytecodeProcessor());

    // Eclipse 3.0.1
    integration.addIntegrationProcessor(new String[]{
        "org.eclipse.osgi.framework.internal.defaultadaptor.DefaultClassLoader",
        "org.eclipse.osgi.framework.adaptor.core.DefaultClassLoader"},
        new Eclipse301DefaultClassLoaderClassBytecodeProcessor());


    // BundleLoader is listed under both its internal.loader and its framework.internal.core
    // package, matched by one processor.
    integration.addIntegrationProcessor(new String[]{
        "org.eclipse.osgi.internal.loader.BundleLoader",
        "org.eclipse.osgi.framework.internal.core.BundleLoader"},
        new BundleLoaderCBP());

    // The Equinox Framework class and the launcher's EquinoxFWClassLoader each get their own
    // processor.
    integration.addIntegrationProcessor("org.eclipse.osgi.framework.internal.core.Framework",
        new FrameworkCBP());
    integration.addIntegrationProcessor("org.eclipse.osgi.launch.EquinoxFWClassLoader",
        new EquinoxFWClassLoaderCBP());

  }

  /**
   * JBoss classes from several generations are registered regardless of which server is detected.
   * handleServerStart later adds only the boot-time processor for the generation it finds.
   */
  private void patchJBoss(final Integration integration) {
    // JBoss class loaders and web deployers
    integration.addIntegrationProcessor("org.jboss.mx.loading.UnifiedClassLoader",
        new UnifiedClassLoaderCBP());
    // AbstractWebContainer and AbstractWebDeployer are patched next to the JMX-era loaders.
    integration.addIntegrationProcessor("org.jboss.web.AbstractWebContainer",
        new AbstractWebContainerCBP());
    integration.addIntegrationProcessor("org.jboss.web.AbstractWebDeployer",
        new AbstractWebDeployerCBP());
    integration.addIntegrationProcessor("org.jboss.mx.loading.RepositoryClassLoader",
        new RepositoryClassLoaderCBP());
    integration.addIntegrationProcessor("org.jboss.util.loading.DelegatingClassLoader",
        new DelegatingClassLoaderCBP());
    // BaseClassLoader and BaseClassLoaderDomain come from the org.jboss.classloader SPI and have
    // separate processors.
    integration.addIntegrationProcessor("org.jboss.classloader.spi.base.BaseClassLoader",
        new BaseClassLoaderCBP());
    integration.addIntegrationProcessor("org.jboss.classloader.spi.base.BaseClassLoaderDomain",
        new BaseClassLoaderDomainCBP());

    // JBoss Modules classes and the AS web server service. handleServerStart reports a server as
    // JBoss version 7 when it finds org/jboss/modules/Main.class.
    integration.addIntegrationProcessor("org.jboss.modules.Module",
        new ModuleCBP());
    integration.addIntegrationProcessor("org.jboss.modules.ModuleClassLoader",
        new ModuleClassLoaderCBP());
    integration.addIntegrationProcessor("org.jboss.modules.ConcurrentClassLoader",
        new ConcurrentClassLoaderCBP());
    integration.addIntegrationProcessor("org.jboss.modules.ModuleLoader",
        new ModuleLoaderCBP());
    integration.addIntegrationProcessor("org.jboss.as.web.WebServerService",
        new WebServerServiceCBP());

    // WAR deployment processor patch is only added when explicitly enabled
    if (ConfigurationFactory.getInstance().getBoolean("rebel.jboss7_deploy_hack")) {
      // Added only when the configuration boolean rebel.jboss7_deploy_hack reads true; otherwise
      // WarDeploymentProcessor gets no processor.
      integration.addIntegrationProcessor("org.jboss.as.web.deployment.WarDeploymentProcessor",
          new WarDeploymentProcessorCBP());
    }


    // Deployment scanner processors are registered as part of JBoss patching, after all the class
    // loader processors above.
    patchJBossDeploy(integration);
  }


  /**
   * Registers processors for JBoss deployers and hot-deploy scanners across several JBoss lines,
   * from URLDeploymentScanner and MainDeployer to the AS FileSystemDeploymentService. Each class
   * name gets its own processor instance.
   */
  private void patchJBossDeploy(final Integration integration) {

    integration.addIntegrationProcessor("org.jboss.system.server.profileservice.hotdeploy.HDScanner",
        new HDScannerCBP());
    integration.addIntegrationProcessor("org.jboss.deployment.MainDeployer",
        new MainDeployerCBP());
    integration.addIntegrationProcessor("org.jboss.deployers.plugins.main.MainDeployerImpl",
        new MainDeployerImplCBP());
    integration.addIntegrationProcessor("org.jboss.system.server.profileservice.deployers.MainDeployerPlugin",
        new MainDeployerPluginCBP());
    integration.addIntegrationProcessor("org.jboss.deployment.scanner.URLDeploymentScanner",
        new URLDeploymentScannerCBP());
    integration.addIntegrationProcessor("org.jboss.system.server.profileservice.repository.HotDeploymentRepository",
        new HotDeploymentRepositoryCBP());
    integration.addIntegrationProcessor("org.jboss.profileservice.profile.HDScanningProfile",
        new HDScanningProfileCBP());
    integration.addIntegrationProcessor("org.jboss.as.server.deployment.AbstractDeploymentUnitService",
        new AbstractDeploymentUnitServiceCBP());
    integration.addIntegrationProcessor(
        "org.jboss.as.server.deployment.scanner.FileSystemDeploymentService",
        new FileSystemDeploymentServiceCBP());
  }


  /**
   * OC4J class loader, EJB deployment and application server processors; the launcher processor is
   * added only in handleServerStart, when an OC4J boot class is found.
   */
  private void patchOC4J(final Integration integration) {

    // OC4J
    integration.addIntegrationProcessor("oracle.classloader.PolicyClassLoader",
        new PolicyClassLoaderCBP());
    integration.addIntegrationProcessor("com.evermind.server.ejb.EJBPackageDeployment",
        new EJBPackageDeploymentCBP());
    integration.addIntegrationProcessor("com.evermind.server.ApplicationServer",
        new ApplicationServerCBP());
  }

  /**
   * WebLogic processors cover its class loaders, persistence units, EJB deployment, loggers, the
   * EJB compiler chain, terminal IO and the admin tool. The T3Srvr startup hook is added only in
   * handleServerStart.
   */
  private void patchWeblogic(final Integration integration) {

    integration.addIntegrationProcessor("weblogic.utils.classloaders.GenericClassLoader",
        new GenericClassLoaderCBP());
    integration.addIntegrationProcessor("weblogic.utils.classloaders.ChangeAwareClassLoader",
        new ChangeAwareClassLoaderCBP());

    integration.addIntegrationProcessor("weblogic.utils.classloaders.FilteringClassLoader",
        new FilteringClassLoaderCBP());

    integration.addIntegrationProcessor("weblogic.utils.classloaders.DirectoryClassFinder",
        new DirectoryClassFinderCBP());

    integration.addIntegrationProcessor("weblogic.application.utils.PersistenceUtils",
        new PersistenceUtilsCBP());
    integration.addIntegrationProcessor("weblogic.deployment.AbstractPersistenceUnitRegistry",
        new AbstractPersistenceUnitRegistryCBP());
    integration.addIntegrationProcessor("weblogic.j2ee.J2EEApplicationContainer",
        new J2EEApplicationContainerCBP());

    integration.addIntegrationProcessor("weblogic.ejb20.deployer.EJBModule",
        new EJBModuleCBP());
    integration.addIntegrationProcessor("weblogic.application.internal.flow.EarClassLoaderFlow",
        new EarClassLoaderFlowCBP());
    integration.addIntegrationProcessor("weblogic.ejb.spi.EJBJar", new EJBJarCBP());

    // WebLogic loggers
    integration.addIntegrationProcessor("com.bea.logging.BaseLogger", new BaseLoggerCBP());
    integration.addIntegrationProcessor("weblogic.diagnostics.debug.DebugLogger",
        new DebugLoggerCBP());

    // WebLogic EJB compilation
    integration.addIntegrationProcessor("weblogic.ejb.container.ejbc.CompilerForJDT",
        new CompilerForJDTCBP());
    integration.addIntegrationProcessor("weblogic.utils.compiler.CodeGenerator",
        new CodeGeneratorCBP());
    integration.addIntegrationProcessor("weblogic.utils.compiler.CompilerInvoker",
        new CompilerInvokerCBP());

    integration.addIntegrationProcessor("weblogic.utils.io.TerminalIO", new TerminalIOCBP());

    integration.addIntegrationProcessor("weblogic.management.Admin", new WeblogicAdminCBP());

  }

  /**
   * Resin processors cover the server class, its dynamic and environment loaders, the watchdog
   * processes, deploy controller config and LineConfigException.
   */
  private void patchResin(final Integration integration) {

    integration.addIntegrationProcessor("com.caucho.server.resin.Resin", new ResinCBP());
    integration.addIntegrationProcessor("com.caucho.loader.DynamicClassLoader",
        new ResinDynamicClassLoaderCBP());
    integration.addIntegrationProcessor("com.caucho.loader.EnvironmentClassLoader",
        new ResinEnvironmentClassLoaderCBP());

    integration.addIntegrationProcessor("com.caucho.boot.ResinWatchdog",
        new ResinWatchdogCBP());
    // Two watchdog process classes share WatchdogProcessCBP; in the next entry WatchdogArgs and
    // ResinWatchdogManager likewise share WatchdogArgsCBP.
    integration.addIntegrationProcessor(new String[]{
        "com.caucho.boot.WatchdogProcess",
        "com.caucho.boot.WatchdogChildProcess"
    }, new WatchdogProcessCBP());
    integration.addIntegrationProcessor(new String[]{
        "com.caucho.boot.WatchdogArgs",
        "com.caucho.boot.ResinWatchdogManager"
    }, new WatchdogArgsCBP());
    integration.addIntegrationProcessor("com.caucho.boot.WatchdogClient",
        new WatchdogClientCBP());

    // DeployController is matched by a processor whose name refers to deploy controller
    // configuration.
    integration.addIntegrationProcessor("com.caucho.server.deploy.DeployController",
        new ResinDeployControllerConfigCBP());
    integration.addIntegrationProcessor("com.caucho.config.LineConfigException",
        new LineConfigExceptionCBP());
  }

  /**
   * Google App Engine dev server: the KickStart launcher, its class loaders, the Jetty container
   * service and two security-related nested classes.
   */
  private void patchGoogleAppEngine(final Integration integration) {

    integration.addIntegrationProcessor("com.google.appengine.tools.KickStart",
        new KickStartCBP());
    integration.addIntegrationProcessor("com.google.appengine.tools.development.DevAppServerClassLoader",
        new RestrictedUrlClassLoaderCBP());


    integration.addIntegrationProcessor("com.google.appengine.tools.development.JettyContainerService",
        new JettyContainerServiceCBP());
    integration.addIntegrationProcessor("com.google.appengine.tools.development.IsolatedAppClassLoader",
        new IsolatedAppClassLoaderCBP());
    // ProxyPolicy and CustomSecurityManager are nested classes, addressed by their binary names
    // with $.
    integration.addIntegrationProcessor("com.google.appengine.tools.development.IsolatedAppClassLoader$ProxyPolicy",
        new GaeProxyPolicyCBP());
    integration.addIntegrationProcessor("com.google.appengine.tools.development.DevAppServerFactory$CustomSecurityManager",
        new GaeCustomSecurityManagerCBP());

  }

  /**
   * Gemini Web's bundle web-app loader, a Tomcat loader variant inside OSGi, gets its own
   * processor.
   */
  private void patchGemini(final Integration integration) {
    integration.addIntegrationProcessor("org.eclipse.gemini.web.tomcat.internal.loading.BundleWebappClassLoader",
        new BundleWebappClassLoaderCBP());
  }

  /**
   * Only Guice's nested BridgeClassLoader is patched here; Guice's repackaged cglib classes are
   * handled in patchCglib.
   */
  private void patchGuice2(final Integration integration) {
    integration.addIntegrationProcessor("com.google.inject.internal.BytecodeGen$BridgeClassLoader",
        new GuiceBridgeClassLoaderCBP());

  }

  /**
   * SAP NetWeaver: ResourceLoader and ApplicationLoader each receive a new SapResourceLoaderCBP
   * instance, so the two names share a processor type but not an instance.
   */
  private void patchNetweaver(final Integration integration) {
    integration.addIntegrationProcessor("com.sap.engine.frame.core.load.ResourceLoader",
        new SapResourceLoaderCBP());
    integration.addIntegrationProcessor("com.sap.engine.services.deploy.server.ApplicationLoader",
        new SapResourceLoaderCBP()
    );
    integration.addIntegrationProcessor("com.sap.engine.system.SystemURLStreamHandlerFactory",
        new SapSystemURLStreamHandlerFactoryCBP()
    );
    integration.addIntegrationProcessor("com.sap.engine.boot.loader.ResourceMultiParentClassLoader",
        new SapResourceMultiParentClassLoaderCBP()
    );
  }

  /**
   * NetBeans JarClassLoader and ProxyClassLoader each have their own processor.
   */
  private void patchNetbeans(final Integration integration) {
    integration.addIntegrationProcessor("org.netbeans.JarClassLoader", new NetbeansJarClassLoaderCBP()
    );
    integration.addIntegrationProcessor("org.netbeans.ProxyClassLoader", new ProxyClassLoaderCBP());
  }


  /**
   * Each cglib processor is registered for four names: the plain net.sf.cglib class and three
   * copies repackaged inside Guice, the last with a $-prefixed simple name. Any further cglib
   * class added here needs all four spellings to match every copy.
   */
  private void patchCglib(final Integration integration) {


    integration.addIntegrationProcessor(new String[]{
        "net.sf.cglib.core.AbstractClassGenerator",
        "com.google.inject.cglib.core.AbstractClassGenerator",
        "com.google.inject.internal.cglib.core.AbstractClassGenerator",
        "com.google.inject.internal.cglib.core.$AbstractClassGenerator"
    }, new AbstractClassGeneratorCBP());
    integration.addIntegrationProcessor(new String[]{
        "net.sf.cglib.proxy.Enhancer",
        "com.google.inject.cglib.proxy.Enhancer",
        "com.google.inject.internal.cglib.proxy.Enhancer",
        "com.google.inject.internal.cglib.proxy.$Enhancer"
    }, new EnhancerCBP());
    integration.addIntegrationProcessor(new String[]{
        "net.sf.cglib.reflect.FastClass$Generator",
        "com.google.inject.cglib.reflect.FastClass$Generator",
        "com.google.inject.internal.cglib.reflect.FastClass$Generator",
        "com.google.inject.internal.cglib.reflect.$FastClass$Generator"
    }, new FastClassGeneratorCBP());
    integration.addIntegrationProcessor(new String[]{
        "net.sf.cglib.reflect.FastMethod",
        "com.google.inject.cglib.reflect.FastMethod",
        "com.google.inject.internal.cglib.reflect.FastMethod",
        "com.google.inject.internal.cglib.reflect.$FastMethod"
    }, new FastMethodCBP());
    integration.addIntegrationProcessor(new String[]{
        "net.sf.cglib.reflect.FastConstructor",
        "com.google.inject.cglib.reflect.FastConstructor",
        "com.google.inject.internal.cglib.reflect.FastConstructor",
        "com.google.inject.internal.cglib.reflect.$FastConstructor"
    }, new FastConstructorCBP());

  }

  /**
   * ProxyFactory from Javassist, Seam's copy and a copy bundled under org.zeroturnaround share one
   * processor; the trailing comma in the array initializer is legal Java and adds no element.
   */
  private void patchJavassist(final Integration integration) {
    integration.addIntegrationProcessor(new String[]{"javassist.util.proxy.ProxyFactory",
        "org.jboss.seam.util.ProxyFactory",
        "org.zeroturnaround.bundled.javassist.util.proxy.ProxyFactory",}, new ProxyFactoryCBP());
  }

  /**
   * Geronimo's JarFileClassLoader and MultiParentClassLoader, separate from the Geronimo Equinox
   * hook loader handled in patchEquinox.
   */
  private void patchGeronimo(final Integration integration) {
    integration.addIntegrationProcessor("org.apache.geronimo.kernel.classloader.JarFileClassLoader",
        new JarFileClassLoaderCBP());
    integration.addIntegrationProcessor("org.apache.geronimo.kernel.config.MultiParentClassLoader",
        new MultiParentClassLoaderCBP());
  }

  /**
   * Two Freemarker classes in freemarker.ext.beans: one named JavaRebelIntegration and the
   * BeansWrapper.
   */
  private void patchFreemarker(final Integration integration) {
    integration.addIntegrationProcessor("freemarker.ext.beans.JavaRebelIntegration",
        new FreemarkerJavaRebelIntegrationCBP());
    integration.addIntegrationProcessor("freemarker.ext.beans.BeansWrapper",
        new BeansWrapperCBP());

  }

  /**
   * Mixes processors for IDEs, build tools, EL and bean utilities, proxy generators and assorted
   * loaders with Configuration changes. The Configuration is fetched once into conf. It is used
   * both to add exclude filters and to check whether the jasper_plugin is enabled. The Groovy
   * processor is the one registration here that depends on the JVM's launch arguments.
   */
  private void patchMisc(final Integration integration) {
    final Configuration conf = ConfigurationFactory.getInstance();

    // patch intellij idea, for ide support
    integration.addIntegrationProcessor("com.intellij.util.lang.UrlClassLoader",
        new IntelliJClassLoaderClassBytecodeProcessor());

    // patch Atlassian plugin class loaders
    integration.addIntegrationProcessor("com.atlassian.plugin.loaders.classloading.JarClassLoader",
        new JarClassLoaderCBP());

    // patch Maven ClassRealm
    integration.addIntegrationProcessor("org.codehaus.plexus.classworlds.realm.ClassRealm",
        new ClassRealmCBP());
    // Two classworlds loaders from the older org.codehaus.classworlds package, next to the plexus
    // ClassRealm above.
    integration.addIntegrationProcessor("org.codehaus.classworlds.RealmClassLoader",
        new RealmClassLoaderCBP());
    integration.addIntegrationProcessor("org.codehaus.classworlds.UberJarRealmClassLoader",
        new UberJarRealmClassLoaderCBP());
    // Three BeanInfoManager classes, from JSTL, commons-el and the JSF implementation, each have a
    // dedicated processor.
    integration.addIntegrationProcessor(
        "org.apache.taglibs.standard.lang.jstl.BeanInfoManager",
        new BeanInfoManagerStandardLangCBP()
    );
    integration.addIntegrationProcessor(
        "org.apache.commons.el.BeanInfoManager",
        new BeanInfoManagerElCommonsCBP()
    );
    integration.addIntegrationProcessor(
        "com.sun.faces.el.impl.BeanInfoManager",
        new BeanInfoManagerFacesCBP()
    );
    // BeanProperties is a nested class of javax.el.BeanELResolver and is matched by its $ name.
    integration.addIntegrationProcessor("javax.el.BeanELResolver$BeanProperties",
        new BeanELResolverBeanPropertiesCBP());


    integration.addIntegrationProcessor("com.streambase.sb.runtime.JarClassLoader",
        new StreamBaseJarClassLoaderCBP());

    // JBoss EL's ReflectionUtil and its nested MethodCache are registered separately.
    integration.addIntegrationProcessor("org.jboss.el.util.ReflectionUtil",
        new ReflectionUtilCBP());
    integration.addIntegrationProcessor("org.jboss.el.util.ReflectionUtil$MethodCache",
        new ReflectionUtilMethodCacheCBP());

    // PropertyUtilsBeanCBP is applied, as three separate instances, to PropertyUtilsBean, to the
    // PropertyUtils facade and to a PropertyUtils copy under com.sun.
    integration.addIntegrationProcessor("org.apache.commons.beanutils.PropertyUtilsBean",
        new PropertyUtilsBeanCBP());
    integration.addIntegrationProcessor("org.apache.commons.beanutils.PropertyUtils",
        new PropertyUtilsBeanCBP());
    integration.addIntegrationProcessor("com.sun.org.apache.commons.beanutils.PropertyUtils",
        new PropertyUtilsBeanCBP());


    // The Reflections library's ClasspathHelper gets its own processor.
    integration.addIntegrationProcessor("org.reflections.util.ClasspathHelper",
        new ClasspathHelperCBP());

    // weblogic OESIsolationClassLoader
    conf.addExcludeFilter("com.bea.security.OESIsolationClassLoader");

    // Unlike the string exclude filter just above, this filter is an object, so its matching rule
    // lives in TcatClassLoaderFilter.
    conf.addExcludeFilter(new TcatClassLoaderFilter());

    // Spring's instrumentable Tomcat loader and its ShadowingClassLoader each get a processor.
    integration.addIntegrationProcessor(
        "org.springframework.instrument.classloading.tomcat.TomcatInstrumentableClassLoader",
        new TomcatInstrumentableClassLoaderCBP()
    );
    integration.addIntegrationProcessor(
        "org.springframework.instrument.classloading.ShadowingClassLoader",
        new ShadowingClassLoaderCBP()
    );

    // Exclude the Jasper loader unless the Jasper plugin is enabled
    if (!conf.isPluginEnabled("jasper_plugin")) {
      // JasperLoader is excluded only when isPluginEnabled reports jasper_plugin as off; with the
      // plugin on, no filter is added here.
      conf.addExcludeFilter("org.apache.jasper.servlet.JasperLoader");
    }
    // Clojure's DynamicClassLoader and the Rio ServiceClassLoader are further loaders patched by
    // name.
    integration.addIntegrationProcessor(
        "clojure.lang.DynamicClassLoader",
        new ClojureDynamicClassLoaderCBP()
    );
    integration.addIntegrationProcessor(
        "org.jini.rio.boot.ServiceClassLoader",
        new ServiceClassLoaderCBP()
    );

    // Vaadin's ApplicationServlet gets its own processor.
    integration.addIntegrationProcessor(
        "com.vaadin.terminal.gwt.server.ApplicationServlet",
        new VaadinApplicationServletCBP()
    );

    // Uses the overload that takes only the processor and true, with no class names. It is
    // registered only when isGroovyDebugAgentEnabled finds gragent.jar among the JVM's arguments.
    if (isGroovyDebugAgentEnabled()) {
      integration.addIntegrationProcessor(
          new GroovyClassCBP(),
          true
      );
    }

  }


  /**
   * Scans the JVM launch arguments reported by the runtime MXBean for any entry containing
   * gragent.jar. For example, -javaagent:/opt/gragent.jar matches, and so would any other argument
   * merely containing that text. An empty argument list returns false.
   */
  private boolean isGroovyDebugAgentEnabled() {
    for (final Object o : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
      if (String.valueOf(o).contains("gragent.jar")) {
        return true;
      }
    }
    return false;
  }

  /**
   * Probes the system class loader for launcher classes in a fixed order and takes the first hit,
   * so when several launchers are visible the earlier check wins. Each branch reports the server
   * through fireServerInit with a name, an optional variant string and a boolean, then registers
   * that server's startup or deployment processors.
   */
  private void handleServerStart(Integration integration) {
    final ServerIntegration serverIntegration = ServerIntegrationFactory.getInstance();

    // Virgo is tested before every other server, so its branch is chosen even if classes checked
    // further down are also on the system class path.
    if (hasSystemResource("org/eclipse/virgo/osgi/launcher/Launcher.class")) {
      // Reports virgo with the variant text full nano, then adds its startup-tracking and
      // hot-deploy processors.
      serverIntegration.fireServerInit("virgo", "full nano", true);

      integration.addIntegrationProcessor(
          "org.eclipse.virgo.kernel.core.internal.StartupTracker$StartupTrackingRunnable",
          new StartupTrackingRunnableCBP()
      );

      integration.addIntegrationProcessor(
          "org.eclipse.virgo.kernel.deployer.hot.HotDeployer",
          new HotDeployerCBP());

    } else if (hasSystemResource("org/jboss/Main.class")) {
      // org/jboss/Main is tested before org/jboss/modules/Main, so when both are visible the
      // server is reported with a null variant and patched with JBossMainCBP, not as version 7.
      serverIntegration.fireServerInit("jboss", null, true);
      integration.addIntegrationProcessor("org.jboss.Main", new JBossMainCBP());
    } else if (hasSystemResource("org/jboss/modules/Main.class")) {
      serverIntegration.fireServerInit("jboss", "7", true);
      integration.addIntegrationProcessor("org.jboss.as.server.BootstrapListener",
          new BootstrapListenerCBP());
    } else if (hasSystemResource("org/apache/catalina/startup/Bootstrap.class")) {
      // Tomcat and the org.eclipse Jetty line both use ServerStartCBP on their server classes,
      // while the org.mortbay Jetty line uses JettyServerCBP. These three branches and the
      // fallback pass false as the last fireServerInit argument; the others pass true.
      serverIntegration.fireServerInit("tomcat", null, false);
      integration.addIntegrationProcessor("org.apache.catalina.core.StandardServer",
          new ServerStartCBP());
    } else if (hasSystemResource("org/mortbay/start/Main.class")) {
      serverIntegration.fireServerInit("jetty", null, false);
      integration.addIntegrationProcessor("org.mortbay.jetty.Server", new JettyServerCBP());
    } else if (hasSystemResource("org/eclipse/jetty/start/Main.class")) {
      serverIntegration.fireServerInit("jetty", null, false);
      integration.addIntegrationProcessor("org.eclipse.jetty.server.Server", new ServerStartCBP());
    } else if (hasSystemResource("com/evermind/server/OC4JServer.class") ||
        hasSystemResource("oracle/oc4j/loader/boot/BootStrap.class")) {
      // Either of two OC4J boot classes selects this branch; both lead to the same launcher
      // processor.
      serverIntegration.fireServerInit("oc4j", null, true);
      integration.addIntegrationProcessor("com.evermind.server.ApplicationServerLauncher",
          new Oc4jLauncherCBP());
    } else if (hasSystemResource("weblogic/Server.class")) {
      serverIntegration.fireServerInit("weblogic", null, true);
      integration.addIntegrationProcessor("weblogic.t3.srvr.T3Srvr", new WeblogicServerCBP());
    } else if (hasSystemResource("com/sun/enterprise/glassfish/bootstrap/ASMain.class")) {
      // GlassFish detection adds the v3 web container starter, autodeploy, web container and
      // application loader processors, on top of the unconditional ones from patchGlassfish.
      serverIntegration.fireServerInit("glassfish", null, true);

      integration.addIntegrationProcessor("com.sun.enterprise.v3.services.impl.WebContainerStarter",
          new WebContainerStarterCBP());

      integration.addIntegrationProcessor("org.glassfish.deployment.autodeploy.AutoDeployService",
          new AutoDeployServiceCBP());
      integration.addIntegrationProcessor("org.glassfish.deployment.autodeploy.AutoDeployer",
          new AutoDeployerV3CBP());

      integration.addIntegrationProcessor("com.sun.enterprise.web.WebContainer",
          new WebContainerCBP());
      integration.addIntegrationProcessor(
          "com.sun.enterprise.v3.server.ApplicationLoaderService",
          new ApplicationLoaderServiceCBP());

    } else if (hasSystemResource("com/ibm/wsspi/bootstrap/WSPreLauncher.class")) {
      // WebSphere is the last server probed, identified by its pre-launcher class.
      serverIntegration.fireServerInit("websphere", null, true);
      integration.addIntegrationProcessor("com.ibm.ws.runtime.WsServerImpl",
          new WsServerImplCBP());
    } else {
      // When no launcher matches, the server is reported as unknown, and fireServerRunning follows
      // at once. This is the only branch that calls it, since no lifecycle processor is registered
      // for an unknown server.
      LoggerFactory.getInstance().log("No server lifecycle hook added.");
      serverIntegration.fireServerInit("unknown", null, false);
      serverIntegration.fireServerRunning();
    }
  }

  /**
   * Asks only the system class loader, so a class visible only through another loader is not
   * detected. A null URL yields false, and a found resource is logged with its URL and yields
   * true. Any Throwable during the lookup or logging is logged as an error and also yields false,
   * treating the resource as absent.
   */
  private static boolean hasSystemResource(String resourceName) {
    try {
      URL url = ClassLoader.getSystemResource(resourceName);
      if (url == null) {
        return false;
      }

      // Logs where the resource was found, which shows which installation on the class path led to
      // the detected server.
      LoggerFactory.getInstance().log(new StringBuffer().append(
          "System class loader found a resource '").append(resourceName)
          .append("' from '").append(url).append("'.").toString());
      return true;
    } catch (Throwable e) {
      LoggerFactory.getInstance().error(e);
    }
    return false;
  }
}
