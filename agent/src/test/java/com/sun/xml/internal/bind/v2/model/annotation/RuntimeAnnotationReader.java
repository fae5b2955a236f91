package com.sun.xml.internal.bind.v2.model.annotation;

/** Test stand-in for JDK 8's internal JAXB type, named in JAXBContextFactoryCBP's signatures. */
public interface RuntimeAnnotationReader {
}
