/*
 * Rewrites a class loader's bytecode so that it implements ClassResourceSource and registers
 * itself with IntegrationFactory during construction. Its findClass first asks IntegrationFactory
 * for a reloadable class before the loader's own lookup runs. The three added resource methods all
 * return null. classForName resolves the interface class lazily and caches it in a static field,
 * and rethrow passes any failure on unchecked.
 */
package org.zeroturnaround.javarebel.integration.weblogic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class FilteringClassLoaderCBP extends JavassistClassBytecodeProcessor {

/**
 * Filled by process the first time it is null, so later calls reuse it instead of calling
 * Class.forName again.
 */
static Class classResourceSourceClass;
public void process(ClassPool pool, ClassLoader loader, CtClass cc)
  throws Exception {
  pool.importPackage("org.zeroturnaround.javarebel");
  pool.importPackage("org.zeroturnaround.javarebel.integration.util");
    
  cc.addInterface(pool.get(((classResourceSourceClass == null) ? 
         (classResourceSourceClass = 
          classForName("org.zeroturnaround.javarebel.ClassResourceSource")) : 
         classResourceSourceClass).getName()));

  CtConstructor[] cs = cc.getConstructors();
  for (int i = 0; i < cs.length; i++)
    if (cs[i].callsSuper()) {
      cs[i].insertAfter("  IntegrationFactory.getInstance().registerClassLoader(this, this);");
    }
  // The injected prologue holds the loader's monitor. It returns an already loaded class first,
  // then a reloadable one from IntegrationFactory. The original findClass body runs only when both
  // lookups give null.
  cc.getMethod("findClass", "(Ljava/lang/String;)Ljava/lang/Class;").insertBefore("{ synchronized ($0) {" + "    Class result =" + "      findLoadedClass($1);" + "    if (result != null)" + "      return result;" + "    result = " + "       IntegrationFactory.getInstance().findReloadableClass($0, $1);" + "    if (result != null)" + "      return result;" + "}}");
  cc.addMethod(CtNewMethod.make("public Resource getClassResource(String className) {" + "  return null;" + "}", cc));
  cc.addMethod(CtNewMethod.make("public Resource getLocalResource(String name) {" + "  return null;" + "}", cc));
  cc.addMethod(CtNewMethod.make("public Resource[] getLocalResources(String name) {" + "  return null;" + "}", cc));
}

static Class classForName(String className) {
  try {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e) {
      // ClassNotFoundException becomes a NoClassDefFoundError with the original as its cause, and
      // the outer catch rethrows it unchecked through rethrow.
      throw (NoClassDefFoundError) 
	new NoClassDefFoundError().initCause(e);
    }
  }
  catch (Throwable t) {
    throw rethrow(t);
  }
}

// Rethrows any throwable without declaring it
@SuppressWarnings("unchecked")
private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
  // The unchecked cast is erased at runtime, so any Throwable, checked or not, leaves without a
  // throws clause and the declared return is never reached.
  throw (T) thrown;
}


}
