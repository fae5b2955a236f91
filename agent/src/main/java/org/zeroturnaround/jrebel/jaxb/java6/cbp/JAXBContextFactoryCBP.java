/*
 * Instruments the factory's createContext method with JAXBContextFactoryCBPMethodInstrumenter.
 * getCtxCreatorSignatures builds three parameter lists with 4, 6 and 8 types, and
 * getCreateContextMethod tries each one in turn. When no overload matches, a log line is written
 * and the class is left unchanged.
 */
package org.zeroturnaround.jrebel.jaxb.java6.cbp;

import java.util.Collection;
import java.util.Map;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class JAXBContextFactoryCBP extends JavassistClassBytecodeProcessor {
  private static final Logger log = LoggerFactory.getInstance().productPrefix("JAXB");

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception
  {
    pool.importPackage("org.zeroturnaround.jrebel.jaxb.java6.proxy");
    // These imports let Javassist source compiled against this pool refer to classes in the two
    // packages by simple name.
    pool.importPackage("com.sun.xml.internal.bind.v2.runtime");

    CtMethod ctxCreatorMtd = getCreateContextMethod(pool, cc);
    if(ctxCreatorMtd == null) {
      log.log("Not patching JAXBContextFactory");
      return;
    }

    ctxCreatorMtd.instrument(new JAXBContextFactoryCBPMethodInstrumenter(this));
  }

  private CtMethod getCreateContextMethod(ClassPool pool, CtClass cc) throws NotFoundException {
    CtClass[][] ctxCreatorSignatures = getCtxCreatorSignatures(pool);
    CtMethod ctxCreatorMtd = null;

    // The loop does not stop at a match, so each later match overwrites ctxCreatorMtd and logs its
    // argument count. If both the 4-argument and 8-argument overloads exist, the 8-argument one is
    // returned.
    for(CtClass[] signature : ctxCreatorSignatures) {
      try {
        ctxCreatorMtd = cc.getDeclaredMethod("createContext", signature);
        log.log("createContext args length: " + signature.length);
      } catch (NotFoundException e) {
        // ok
      }
    }

    return ctxCreatorMtd;
  }

  /**
   * pool.get throws NotFoundException when any listed type, such as RuntimeAnnotationReader, is
   * missing from the pool, and that exception propagates out of process.
   */
  private CtClass[][] getCtxCreatorSignatures(ClassPool pool) throws NotFoundException {
    CtClass[] jaxb21Sign = pool.get(new String[] {
        Class[].class.getName(),
        Collection.class.getName(),
        String.class.getName(),
        boolean.class.getName()});

    CtClass[] jaxb22Sign = pool.get(new String[] {
        Class[].class.getName(),
        Collection.class.getName(),
        Map.class.getName(),
        String.class.getName(),
        boolean.class.getName(),
        "com.sun.xml.internal.bind.v2.model.annotation.RuntimeAnnotationReader"});

    CtClass[] jaxb23Sign = pool.get(new String[] {
        Class[].class.getName(),
        Collection.class.getName(),
        Map.class.getName(),
        String.class.getName(),
        boolean.class.getName(),
        "com.sun.xml.internal.bind.v2.model.annotation.RuntimeAnnotationReader",
        boolean.class.getName(),
        boolean.class.getName()});

    return new CtClass[][] {jaxb21Sign, jaxb22Sign, jaxb23Sign};
  }
}
