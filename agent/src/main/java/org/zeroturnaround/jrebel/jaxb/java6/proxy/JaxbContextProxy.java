/*
 * Creates a JAXBContextImpl that callers can keep while its state is swapped after class reloads.
 * A javassist subclass of JAXBContextImpl is generated and instantiated, and a
 * JaxbContextProxyHandler that builds the real context from the given arguments receives its
 * method calls.
 */
package org.zeroturnaround.jrebel.jaxb.java6.proxy;

import com.sun.xml.internal.bind.v2.runtime.JAXBContextImpl;

import org.zeroturnaround.bundled.javassist.util.proxy.ProxyFactory;
import org.zeroturnaround.bundled.javassist.util.proxy.ProxyObject;
import org.zeroturnaround.javarebel.LoggerFactory;

public class JaxbContextProxy {

    public static JAXBContextImpl createProxy(Object... args) {
        ProxyFactory factory = new ProxyFactory();
        factory.setSuperclass(JAXBContextImpl.class);
        Class c = factory.createClass();

        JAXBContextImpl jaxbContext;
        try {
            // Class.newInstance runs the generated class's no-argument constructor; any failure
            // here or in the handler's first build is wrapped below.
            jaxbContext = (JAXBContextImpl) c.newInstance();
            JaxbContextFactory contextFactory = new JaxbContextFactory(args);
            JaxbContextProxyHandler handler = new JaxbContextProxyHandler(contextFactory, jaxbContext);
            ProxyObject proxyObject = (ProxyObject) jaxbContext;
            proxyObject.setHandler(handler);
            LoggerFactory.getInstance().productPrefix("Jaxb").log("Managing JAXB context");
            return jaxbContext;

        } catch (Exception e) {
            throw new RuntimeException("This version of JAXB might not be supported: proxy object creation failed, probably due to failing constructor method",
                e);
        }
    }
}
