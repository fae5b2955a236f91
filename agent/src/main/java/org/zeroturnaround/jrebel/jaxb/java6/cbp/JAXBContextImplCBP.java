/*
 * Removes final from the context class and from every method returned by cc.getMethods, then makes
 * sure the class has a public no-argument constructor. An existing one loses private and protected
 * and gains public; otherwise a default constructor is added.
 */
package org.zeroturnaround.jrebel.jaxb.java6.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewConstructor;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class JAXBContextImplCBP extends JavassistClassBytecodeProcessor {
  private static final Logger log = LoggerFactory.getInstance().productPrefix("JAXB");

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    // Clearing FINAL on the class and on its methods lets a subclass extend the class and override
    // those methods.
    cc.setModifiers(cc.getModifiers() & ~Modifier.FINAL);

    for (CtMethod m : cc.getMethods()) {
      m.setModifiers(m.getModifiers() & ~Modifier.FINAL);
    }

    boolean hasDefaultConstructor = false;
    for (CtConstructor con : cc.getDeclaredConstructors()) {
      // Only a declared constructor with zero parameters qualifies, and the loop stops at the
      // first one it finds.
      if (con.getParameterTypes().length != 0) continue; // not a default contructor
      
      LoggerFactory.getInstance().productPrefix("JAXB").trace("JAXBContextImpl already has a default constructor, making it public");
      // Has default constructor, make it public.
      con.setModifiers(con.getModifiers() & ~Modifier.PRIVATE);
      con.setModifiers(con.getModifiers() & ~Modifier.PROTECTED);
      con.setModifiers(con.getModifiers() | Modifier.PUBLIC);
      hasDefaultConstructor = true;
      break;
    }

    // defaultConstructor creates a public constructor that takes no parameters and calls super(),
    // so the superclass needs an accessible no-argument constructor.
    if (!hasDefaultConstructor) {
      // No default constructor, add a default one.
      if (log.isTraceEnabled()) log.trace("Creating a default constructor for JAXBContextImpl");
      cc.addConstructor(CtNewConstructor.defaultConstructor(cc));
    }
  }
}
