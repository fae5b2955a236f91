/*
 * Patches the injector class so that its reflective Method.invoke calls to defineClass go through
 * defineReloadable, which asks IntegrationFactory to define the class as reloadable. process looks
 * for inject(String, byte[]) and, if that is absent, internalInject(ClassLoader, String, byte[]).
 * If neither exists, it logs and leaves the class alone. When defineReloadable returns null, the
 * original invoke proceeds.
 */
package org.zeroturnaround.jrebel.jaxb.java6.cbp;

import java.lang.reflect.Method;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class InjectorCBP extends JavassistClassBytecodeProcessor {
  
  final static Logger log = LoggerFactory.getInstance().productPrefix("JAXB");   

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    pool.importPackage("org.zeroturnaround.jrebel.jaxb.java6.cbp");
    CtMethod method = null;
    try{
      method = 
         cc.getDeclaredMethod(
             "inject",
             pool.get(new String[] {String.class.getName(), byte[].class.getName()}));
    }catch (NotFoundException e){
      // ok
    }
    // This is the fallback used when inject(String, byte[]) is absent from the class.
    if (method == null){
      try{
        method = 
           cc.getDeclaredMethod("internalInject",
                pool.get(new String[] {ClassLoader.class.getName(), String.class.getName(), byte[].class.getName() }));
      }catch (NotFoundException e){
        // ok
      }
    }
    if (method == null){
      log.log("Failed to patch Injector method inject(..) not found.");
      return;
    }
    method.instrument(new ExprEditor(){
      public void edit(MethodCall  mc) throws CannotCompileException {
        // Only calls to java.lang.reflect.Method.invoke are replaced, and every other call in the
        // method keeps its original bytecode.
        if (mc.getMethodName().equals("invoke") 
          && mc.getClassName().equals(Method.class.getName())){  
          if (log.isTraceEnabled()){
            log.trace("Instrumenting invoke()");
          }
          // $0 is the Method being invoked, and $args holds the invoke arguments, which are the
          // target loader and the defineClass argument array.
          mc.replace("{" +
               "  Class result = null;" +
               "  if ($0.getName().equals(\"defineClass\")) {" +
               "    result = InjectorCBP.defineReloadable($0, $args);" +
               "  }" +
               "  if (result == null)" +
               "    result = $proceed($$);" +
               "  $_ = result;" +
               "}");
        }
      }
    });
  }
  
  /**
   * args[0] must be the ClassLoader that defineClass targets, and args[1] its argument array,
   * whose first two entries are the class name and the bytes. Any further entries are ignored, and
   * null is passed as the last argument of defineReloadableClass.
   */
  public static Class defineReloadable(Method m, Object[] args) { 
    ClassLoader loader = (ClassLoader) args[0]; 
    Object[] defineClassArgs = (Object[]) args[1]; 
    
    if (log.isTraceEnabled()) { 
      log.trace("Defining reloadable class: " + (String) defineClassArgs[0]); 
    } 
    return IntegrationFactory.getInstance().defineReloadableClass(loader, 
        (String) defineClassArgs[0], 
        (byte[]) defineClassArgs[1], null);
  }

}
