package com.talnolio.liverebel.server;

import java.io.File;
import java.io.FileOutputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javassist.CtClass;

import org.apache.commons.io.IOUtils;

class ClassUtil {

  /**
   * Takes CtClass and returns resource name it should be saved into.
   */
  public static String getResourceName(CtClass clazz) {
    // "a.b.C" becomes "a/b/C.class", the entry path used inside a jar.
    return clazz.getName().replace('.', '/') + ".class";
  }

  /**
   * Takes CtClass and puts it in ready Jar archive and saves into given file.
   */
  public static void writeJar(CtClass clazz, File jarFile) throws Exception {
    // The jar holds this single class entry. An existing file is overwritten.
    System.out.println("Writing " + jarFile + "...");
    byte[] bytes = clazz.toBytecode();
    JarOutputStream os = new JarOutputStream(new FileOutputStream(jarFile));
    try {
      os.putNextEntry(new ZipEntry(getResourceName(clazz)));
      os.write(bytes);
      os.closeEntry();
      os.close();
    } finally {
      IOUtils.closeQuietly(os);
    }
  }

}
