package com.sun.xml.internal.bind.v2.runtime;

import java.util.Collection;
import java.util.HashMap;

/** Test target of JAXBContextImplCBP, in place of the stubs' compile-time JAXBContextImpl. */
public final class JAXBContextImpl {
  public static int builds;
  final HashMap typeMap = new HashMap();
  final Class[] classes;
  final int build;

  public JAXBContextImpl(Class[] classes, Collection typeRefs, String defaultNsUri, boolean c14n) {
    this.classes = classes;
    this.build = ++builds;
  }

  public int getBuild() {
    return build;
  }
}
