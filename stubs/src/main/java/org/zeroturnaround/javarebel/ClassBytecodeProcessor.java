/*
 * Stand-in for the host Java agent's SDK: turns the bytes of a class being loaded into new bytes.
 * Returning the given array means "unchanged".
 */
package org.zeroturnaround.javarebel;

public interface ClassBytecodeProcessor {

  byte[] process(ClassLoader loader, String className, byte[] bytecode);
}
