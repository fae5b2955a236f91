/*
 * Stand-in for the host Java agent's bytecode layer: type names.
 */
package com.talnolio.javarebel;

import org.objectweb.asm.Type;

public class TypeUtil {

  public static String getInternalName(Class klass) {
    return Type.getInternalName(klass);
  }
}
