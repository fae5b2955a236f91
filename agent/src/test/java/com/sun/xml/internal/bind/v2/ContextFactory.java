package com.sun.xml.internal.bind.v2;

import java.util.Collection;

import com.sun.xml.internal.bind.v2.runtime.JAXBContextImpl;

/** Test target of JAXBContextFactoryCBP: JAXB 2.1's createContext. */
public class ContextFactory {
  public static JAXBContextImpl createContext(Class[] classes, Collection typeRefs, String defaultNsUri, boolean c14n) {
    return new JAXBContextImpl(classes, typeRefs, defaultNsUri, c14n);
  }
}
