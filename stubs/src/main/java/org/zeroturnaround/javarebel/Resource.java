/*
 * Stand-in for the host Java agent's SDK: a class or resource found by a ClassResourceSource.
 */
package org.zeroturnaround.javarebel;

import java.net.URL;

public interface Resource {

  URL toURL();
}
