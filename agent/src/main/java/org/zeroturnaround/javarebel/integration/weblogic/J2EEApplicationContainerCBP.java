/*
 * Patches the application container class so that a declared constructor with the expected
 * three-argument signature logs its second argument and registers it, wrapped in a File, with
 * ApplicationIntegrationFactory. Constructors with any other signature are left unchanged, and
 * their signatures are logged.
 */
package org.zeroturnaround.javarebel.integration.weblogic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class J2EEApplicationContainerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    pool.importPackage("java.io");
   
    pool.importPackage("org.zeroturnaround.javarebel");
    CtConstructor [] declaredConstructors = cc.getDeclaredConstructors();
    for (int i = 0; i < declaredConstructors.length; i++) {
      CtConstructor constructor = declaredConstructors[i];
      // This is the descriptor of (ApplicationMBean, String, ApplicationDescriptorMBean), and in
      // the injected source $2 is that String argument.
      if ("(Lweblogic/management/configuration/ApplicationMBean;Ljava/lang/String;Lweblogic/management/descriptors/ApplicationDescriptorMBean;)V".equals(constructor.getSignature())) {
        // Errors inside the injected block are caught and passed to the logger, so a failed
        // registration does not abort construction of the container.
        constructor.insertAfter("{" +
            "  try {" +
            "    Logger log = LoggerFactory.getInstance();" + 
            "    if (log.isEnabled()) {" +
            "       log.log(\"weblogic.j2ee.J2EEApplicationContainer: \" + $2);" +
            "    }" +
            "    ApplicationIntegrationFactory.getInstance().registerApplication(new File($2));" +
            "  }" + 
            "  catch (Throwable t) {" +
            "    LoggerFactory.getInstance().error(t);" + 
            "  }" +
          "}");
      }else{
        LoggerFactory.getInstance().log("Unknwon weblogic.j2ee.J2EEApplicationContainer constructor signature: " + constructor.getSignature());
      }
       
    }
  }
}
