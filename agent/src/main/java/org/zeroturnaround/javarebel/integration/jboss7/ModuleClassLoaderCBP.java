/*
 * Rewrites a module class loader so the agent can serve reloadable classes and replaced resources
 * through it. process adds the ClassResourceSource interface and registers each new instance after
 * constructors that call super. It then runs processFinding, which prepends lookups to
 * loadResourceLocal and loadClassLocal and widens the path filter used in setResourceLoaders.
 * Finally processClassResourceSource adds the methods that interface needs. Those added methods
 * read resources through the patched loadResourceLocal, so replaced resources reach both the
 * loader's own callers and the agent.
 */
package org.zeroturnaround.javarebel.integration.jboss7;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ModuleClassLoaderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the inserted source strings use List, ArrayList, Enumeration, Vector,
    // Iterator, IntegrationFactory and ResourceUtil by simple name.
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // The interface has to be present so that the cast of $0 to ClassResourceSource in the
    // constructor code succeeds at run time.
    ctClass.addInterface(cp.get(ClassResourceSource.class.getName()));

    CtConstructor[] ctcons = ctClass.getDeclaredConstructors();
    for (int i = 0; i < ctcons.length; i++) {
      CtConstructor con = ctcons[i];
      // Only constructors that call super get the registration, so a constructor delegating to
      // this(...) does not register the same instance twice.
      if (con.callsSuper()) {
        con.insertAfter("IntegrationFactory.getInstance().registerClassLoader((ClassLoader) $0, (ClassResourceSource) $0);"+
          "IntegrationFactory.getInstance().registerModularClassLoader($0);");
      }
    }

    processFinding(cp, ctClass);
    processClassResourceSource(cp, ctClass);
  }

  private void processFinding(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // When the integration reports the name as replaced, the loader returns URLResource wrappers
    // around the integration's URLs and never consults its own resource loaders. Otherwise the
    // original lookup proceeds.
    ctClass.getDeclaredMethod("loadResourceLocal", cp.get(new String[]{String.class.getName()})).insertBefore("{" +
      "  Integration integration = IntegrationFactory.getInstance();" +
      "  if (integration.isResourceReplaced($0, $1)) {" +
      "    Enumeration iter = integration.findResources($0, $1);" +
      "    List resources = new ArrayList();" +
      "    while (iter.hasMoreElements()) {" +
      "      java.net.URL rebelUrl = (java.net.URL) iter.nextElement();" +
      "      resources.add(new org.jboss.modules.URLResource(rebelUrl));" +
      "    }" +
      "    return resources;" +
      "  }" +
      "}");

    // Already-loaded classes are checked first, then the integration is asked for a reloadable
    // version. A non-null result is resolved when $2 is true and then returned, while null falls
    // through to the original loading. The NoClassDefFoundError catch must stay before the
    // LinkageError catch because it is a subclass. Any other LinkageError gets one more
    // findLoadedClass check and is rethrown only if that still finds nothing.
    ctClass.getDeclaredMethod("loadClassLocal").insertBefore("{" +
      "  try {" +
      "    Class result = findLoadedClass($1);" +
      "    if (result == null)" +
      "      result = IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
      "    if (result != null) {" +
      "      if ($2) {" +
      "        resolveClass(result);" +
      "      }" +
      "      return result;" +
      "    }" +
      "  }" +
      "  catch (NoClassDefFoundError e) {" +
      "    LinkageError ne = new LinkageError(\"Failed to link \" + ($1 == null ? \"null\" : $1.replace('.', '/')) + \" (\" + module + \")\");" +
      "    ne.initCause(e);" +
      "    throw ne;" +
      "  }" +
      "  catch (LinkageError e) {" +
      "    Class result = findLoadedClass($1);" +
      "    if (result != null) {" +
      "      if ($2) {" +
      "        resolveClass(result);" +
      "      }" +
      "      return result;" +
      "    }" +
      "    throw e;" +
      "  }" +
      "}");

    ctClass.getDeclaredMethod("setResourceLoaders",
        cp.get(new String[]{"org.jboss.modules.Paths", "org.jboss.modules.ResourceLoaderSpec[]"}))
        .instrument(new ExprEditor() {
          public void edit(MethodCall m) throws CannotCompileException {
            // The getPaths result is copied into a new list with "org/zeroturnaround/javarebel"
            // placed first, so the module exposes that path alongside its own.
            if ("getPaths".equals(m.getMethodName())) {
              m.replace("{" +
                "  List list = new ArrayList();" +
                "  list.add(\"org/zeroturnaround/javarebel\");" +
                "  list.addAll($proceed($$));" +
                "  $_ = list;" +
                "}");
            } else if ("accept".equals(m.getMethodName())) {
              // Calls to accept inside setResourceLoaders return true for that same path without
              // consulting the original filter. It is the path the patched pathOf methods map
              // agent classes to.
              m.replace("{" +
                "  $_ = \"org/zeroturnaround/javarebel\".equals($1) || $proceed($$);" +
                "}");
            }
          }
        });
  }

  private void processClassResourceSource(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    // Returns the URL of the first resource from loadResourceLocal, or null when that returns null
    // or an empty list.
    ctClass.addMethod(CtNewMethod.make(
      "public java.net.URL __findLocalResource(String name) {" +
        "  List list = loadResourceLocal(name);" +
        "  if (list != null && !list.isEmpty()) {" +
        "    return ((org.jboss.modules.Resource)list.get(0)).getURL();" +
        "  }" +
        "  return null;" +
        "}", ctClass));
    // Collects every resource URL into a Vector, so a null list yields an empty enumeration rather
    // than null.
    ctClass.addMethod(CtNewMethod.make(
      "public java.util.Enumeration __findLocalResources(String name) {" +
        "  Vector result = new Vector();" +
        "  List list = loadResourceLocal(name);" +
        "  if (list != null) {" +
        "    for (Iterator i = list.iterator(); i.hasNext(); ) {" +
        "      result.add(((org.jboss.modules.Resource)i.next()).getURL());" +
        "    }" +
        "  }" +
        "  return result.elements();" +
        "}",
      ctClass));
    ctClass.addMethod(CtNewMethod.make(
      "public Resource getLocalResource(String name) {" +
        "  return ResourceUtil.asResource(__findLocalResource(name));" +
        "}",
      ctClass));
    ctClass.addMethod(CtNewMethod.make(
      "public Resource[] getLocalResources(String name) {" +
        "  return ResourceUtil.asResources(__findLocalResources(name));" +
        "}",
      ctClass));
    // Converts a class name such as "a.b.C" into "a/b/C.class" and looks it up through
    // getLocalResource.
    ctClass.addMethod(CtNewMethod.make(
      "public Resource getClassResource(String className) {" +
        "  return getLocalResource(className.replace('.', '/') + \".class\");" +
        "}",
      ctClass));
  }
}
