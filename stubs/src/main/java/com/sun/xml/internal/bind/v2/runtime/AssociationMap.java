/*
 * Compile-time stand-in for JDK 8's internal JAXB class of this name (gone from the JDK since 11), with the
 * members the agent's JAXB processors call. It is not shipped in lr-agent.jar: at run time on JDK 8
 * the JDK's own class is used.
 */
package com.sun.xml.internal.bind.v2.runtime;

public class AssociationMap {
}
