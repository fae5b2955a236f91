/*
 * Holds static hooks that instrumented code calls. transform copies and processes class bytes and
 * tallies them in ClassStats. afterDefineClass fires load listeners for reloadable classes. main
 * records the application's entry class, JAR and arguments, then runs license initialisation
 * through premain. Loading this class registers a processor that wraps classes in
 * MainClassVisitor, so main methods of later-loaded classes call back into main here.
 */
package com.talnolio.javarebel.java4;

import com.talnolio.javarebel.BytecodeTransformer;
import com.talnolio.javarebel.ClassStats;
import com.talnolio.javarebel.ClassVisitorBase;
import com.talnolio.javarebel.ClassVisitorBuilder;
import com.talnolio.javarebel.InstrumentRegistry;
import com.talnolio.javarebel.LicenseManager;
import com.talnolio.javarebel.Log;
import com.talnolio.javarebel.RebelUtil;
import com.talnolio.javarebel.ReloadRegistry;
import com.talnolio.javarebel.SDKIntegrationImpl;
import com.talnolio.javarebel.SDKReloaderImpl;
import com.talnolio.javarebel.TransformFailure;

import java.io.File;
import java.util.Arrays;

import org.zeroturnaround.javarebel.IntegrationFactory;

/**
 * Runtime hooks for class transformation, class definition and the main method.
 */
public class RuntimeInstall {

  static {
    // The java4 route has no premain: the main method of each class that loads calls main below.
    IntegrationFactory.getInstance().addIntegrationProcessor(new BytecodeTransformer(new ClassVisitorBuilder() {
      // Wrapping next places MainClassVisitor ahead of the remaining visitor chain.
      public ClassVisitorBase build(ClassVisitorBase next) {
        return new MainClassVisitor(next);
      }
    }), true);
  }

  /**
   * Transforms the bytes of a class being loaded.
   */
  public static byte[] transform(ClassLoader loader, String className, byte[] tempClassfileBuffer, int offset, int classFileLength) {
    // Only the window from offset to offset plus classFileLength is copied, so later steps see an
    // array of exactly that length; a null class name returns this copy unprocessed.
    byte[] classfileBuffer = new byte[classFileLength];
    System.arraycopy(tempClassfileBuffer, offset, classfileBuffer, 0, classFileLength);
    if (className == null) {
      return classfileBuffer;
    }
    // A 28-byte buffer starting with this marker comes from the J9 shared class cache rather than
    // a normal class file, so it is returned unprocessed.
    if (classfileBuffer.length == 28 && new String(classfileBuffer).startsWith("J9ROMCLASSCOOKIE")) {
      Log.echoPrefix("Please add -Xshareclasses:none to the JVM command line!");
      return classfileBuffer;
    }
    try {
      int originalSize = classfileBuffer.length;
      // Processors and registries receive the slash form, so com.a.B becomes com/a/B.
      className = className.replace('.', '/');
      // run the bytecode processors
      byte[] newClassfileBuffer = SDKIntegrationImpl.runBytecodeProcessors(loader, className, classfileBuffer, true);
      boolean diffLogged = false;
      // Each class lands in exactly one bucket, and reloadable wins over instrumented; those two
      // use the processed size, while untouched classes count their original size.
      if (ReloadRegistry.isReloadable(loader, className)) {
        ClassStats.reloadableBytes += newClassfileBuffer.length;
        ClassStats.reloadableCount++;
        diffLogged = true;
      } else if (InstrumentRegistry.isInstrumentActive(className)) {
        ClassStats.instrumentedBytes += newClassfileBuffer.length;
        ClassStats.instrumentedCount++;
        diffLogged = true;
      } else {
        ClassStats.untouchedBytes += originalSize;
        ClassStats.untouchedCount++;
      }
      // Dump the class if it was processed or tracing is enabled
      if (diffLogged || Log.isTraceEnabled()) {
        Log.dump(className, newClassfileBuffer);
      }
      return newClassfileBuffer;
    } catch (TransformFailure e) {
      throw e;
    } catch (ClassCircularityError e) {
      // Log the circularity and rethrow it
      Log.error(e);
      throw e;
    } catch (Throwable e) {
      throw RebelUtil.logAndRethrow(e);
    }
  }

  /* defineClass-related stuff */

  public static void afterDefineClass(Class clazz, ClassLoader loader, String name) {
    // The labelled block lets each guard exit early: null arguments, classes instrumented by name,
    // or classes that are not reloadable skip the listeners.
    class_was_defined: {
      if (clazz == null || name == null) {
        break class_was_defined;
      }
      String normName = name.replace('.', '/');
      if (InstrumentRegistry.isInstrumentActive(normName) || !ReloadRegistry.isReloadableClass(clazz)) {
        break class_was_defined;
      }
      SDKReloaderImpl.fireLoadListeners(clazz);
    }
  }

  /* Client-related magic */

  private static final Object lock = new Object();
  public static volatile boolean premain_called = false;

  /**
   * The flag is set only after initialize returns, so if initialize throws, a later call tries
   * again.
   */
  public static void premain() {
    synchronized (lock) {
      if (premain_called) return;
    }
    LicenseManager.initialize();
    premain_called = true;
  }

  /**
   * These fields are volatile so that other threads see the values main records.
   */
  public static volatile boolean main_called = false;
  public static volatile String main_jar_path;
  public static volatile String main_class_name;
  public static volatile String[] main_method_args;

  /**
   * Called from bytecode.
   */
  public static void main(Class main_class, String[] args) {
    // Once main_called is set, later calls, for example from another class's main, return here
    // without changes.
    synchronized (lock) {
      if (main_called) return;
    }

    File file = null;
    try {
      // If the JAR cannot be located, main_jar_path is left null.
      file = RebelUtil.getJarFileForClass(main_class);
    } catch (Throwable t) {
      // does not matter, can still be good without it.
    }
    main_jar_path = file == null ? null : file.getPath();

    main_class_name = main_class.getName();
    main_method_args = args;

    Log.log("Main JAR: " + main_jar_path);
    Log.log("Main class: " + main_class_name);
    Log.log("Arguments: " + Arrays.asList(main_method_args).toString());
    // Because premain runs before main_called is set, an exception from license initialisation
    // leaves main_called false.
    premain();

    main_called = true;
  }
  
}
