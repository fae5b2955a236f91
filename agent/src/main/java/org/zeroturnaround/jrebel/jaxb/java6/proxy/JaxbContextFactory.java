/*
 * Builds JAXBContextImpl instances reflectively from an argument array captured at construction,
 * so an equal context can be created again on demand. The constructor is chosen only by parameter
 * count and then reused by every buildContext call.
 */
package org.zeroturnaround.jrebel.jaxb.java6.proxy;

import com.sun.xml.internal.bind.v2.runtime.JAXBContextImpl;

import java.lang.reflect.Constructor;

/**
 * JAXB context factory using reflection. The constructor of <code>JAXBContextImpl</code>
 * is picked by the number of arguments given.
 * 
 */
public class JaxbContextFactory {

    private Object[] args;
    private Constructor constructor;

    public JaxbContextFactory(Object... args) {
        this.args = args;
        for (Constructor constructor : JAXBContextImpl.class.getDeclaredConstructors()) {
            // If several constructors have this many parameters, the last one returned by
            // getDeclaredConstructors is kept.
            if (constructor.getParameterTypes().length == this.args.length) {
                constructor.setAccessible(true);
                this.constructor = constructor;
            }
        }
        if (this.constructor == null) {
            throw new RuntimeException("No suitable constructor found");
        }
    }

    public JAXBContextImpl buildContext() throws Exception {
        return (JAXBContextImpl) constructor.newInstance(args);
    }
}
