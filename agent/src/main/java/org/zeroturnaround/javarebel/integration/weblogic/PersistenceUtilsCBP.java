/*
 * Appends the files behind IntegrationFactory's rebel URLs to the File array returned by
 * getApplicationRoots. When there are no URLs, the result is left unchanged. A class without that
 * method is not modified, because the NotFoundException is swallowed.
 */
package org.zeroturnaround.javarebel.integration.weblogic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class PersistenceUtilsCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("java.io");
    pool.importPackage("java.net");
    try {
       // $_ is the original return value. For example, with 2 roots and 1 URL, the new array has
       // length 3 and the URL's file goes to index 2. When the boolean third argument is true,
       // each added file is made canonical first.
       cc.getDeclaredMethod("getApplicationRoots").insertAfter(
"URL[] rebelUrls = IntegrationFactory.getInstance().getRebelURLs($1);" +
"if (rebelUrls != null && rebelUrls.length > 0) {" +
"  File[] origFiles = $_;" +
"  File[] newFiles = new File[origFiles.length + rebelUrls.length];" +
"  System.arraycopy(origFiles, 0, newFiles, 0, origFiles.length);" +
"  for (int i = 0; i < rebelUrls.length; i++) {" +
"    File f = new File(rebelUrls[i].getFile());" +
"    if ($3) {" +
"      newFiles[origFiles.length + i] = f.getCanonicalFile();" +
"    } else {" +
"      newFiles[origFiles.length + i] = f;" +
"    }" +
"  }" +
"  $_ = newFiles;" +
"}");
      
    }catch(NotFoundException nfe){
    }
  }
}
