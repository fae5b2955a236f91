package org.zeroturnaround.jrebel.jaxb.java6;

import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.jaxb.java6.cbp.InjectorCBP;
import org.zeroturnaround.jrebel.jaxb.java6.cbp.JAXBContextFactoryCBP;
import org.zeroturnaround.jrebel.jaxb.java6.cbp.JAXBContextImplCBP;

/*
 * Registers the processors of the JDK's own JAXB (Java 6 to 8): contexts made by createContext are
 * proxies that are rebuilt after a JAXB class reloads.
 */
public class JaxbPlugin implements Plugin {

  public void preinit() {
    Integration integration = IntegrationFactory.getInstance();
    integration.addIntegrationProcessor("com.sun.xml.internal.bind.v2.ContextFactory",
        new JAXBContextFactoryCBP());
    integration.addIntegrationProcessor("com.sun.xml.internal.bind.v2.runtime.JAXBContextImpl",
        new JAXBContextImplCBP());
    integration.addIntegrationProcessor("com.sun.xml.internal.bind.v2.runtime.reflect.opt.Injector",
        new InjectorCBP());
  }
}
