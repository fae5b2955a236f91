/*
 * Stand-in for the host Java agent's marker of the classes that the java4 bootstrap route uses.
 */
package com.talnolio.javarebel;

public interface BootstrapMarker {
}
