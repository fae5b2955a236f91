/*
 * Stand-in for the host Java agent's own integration processor VaadinApplicationServletCBP, which
 * IntegrationPlugin registers for com.vaadin.terminal.gwt.server.ApplicationServlet. The host's
 * patch is not reproduced: the class is left as it is.
 */
package org.zeroturnaround.javarebel.integration.vaadin;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class VaadinApplicationServletCBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
