package org.zeroturnaround.jrebel.jaxb.java6.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Edits createContext so that the context it makes is a managed proxy: "new JAXBContextImpl(...)"
 * becomes JaxbContextProxy.createProxy with the same arguments.
 */
public class JAXBContextFactoryCBPMethodInstrumenter extends ExprEditor {

  private final JAXBContextFactoryCBP processor;

  public JAXBContextFactoryCBPMethodInstrumenter(JAXBContextFactoryCBP processor) {
    this.processor = processor;
  }

  public void edit(NewExpr e) throws CannotCompileException {
    if ("com.sun.xml.internal.bind.v2.runtime.JAXBContextImpl".equals(e.getClassName())) {
      LoggerFactory.getInstance().productPrefix("JAXB").log(processor.getClass().getName() + ": managing the contexts of createContext");
      e.replace("$_ = JaxbContextProxy.createProxy($args);");
    }
  }
}
