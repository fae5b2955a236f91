/*
 * Dispatches command-line tasks on the first argument. -license validates a license and writes the
 * result to a file. -go-offline and -go-online validate the current license and then request a
 * license token. Any other input, including no arguments, builds the bootstrap JAR: every
 * registered bootstrap processor runs over its class, and only the changed classes are stored,
 * plus a properties entry. That entry records the Java runtime version and this package's
 * specification version. On IBM VMs the java.fullversion property, with the words enabled and
 * disabled removed, replaces the runtime version.
 */
package com.talnolio.javarebel.java4;

import com.talnolio.javarebel.BootstrapMarker;
import com.talnolio.javarebel.BootstrapException;
import com.talnolio.javarebel.BootstrapProcessors;
import com.talnolio.javarebel.BytecodeUtil;
import com.talnolio.javarebel.LicenseManager;
import com.talnolio.javarebel.LicenseTokens;
import com.talnolio.javarebel.Log;
import com.talnolio.javarebel.ProductInfo;
import com.talnolio.javarebel.RebelUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

/**
 * This class handles the command line tasks:
 *   - License queries
 *   - Offline license token generation
 *   - Online license token generation
 *   - Bootstrap JAR generation
 */
public class Install implements BootstrapMarker {
  
  /**
   * Both names come from the product prefix; for example, a prefix of x gives x-bootstrap.jar and
   * x-bootstrap.properties.
   */
  public static final String REBEL_BOOTSTRAP_FILE_NAME = ProductInfo.getFilePrefix() + "-bootstrap.jar";
  public static final String REBEL_BOOTSTRAP_PROPERTIES = ProductInfo.getFilePrefix() + "-bootstrap.properties";
  /**
   * An explicit output path from the rebel.bootstrap system property; when it is unset this is
   * null, and the JAR goes to the home directory or next to the agent JAR.
   */
  public static final String REBEL_BOOTSTRAP_FILE = System.getProperty("rebel.bootstrap");
  
  public static final String JAVA_VENDOR_KEY = "java.vm.vendor";
  public static final String IBM_VENDOR_VALUE = "IBM Corporation";
  /**
   * Read instead of java.runtime.version when the vendor string contains IBM_VENDOR_VALUE.
   */
  public static final String JAVA_FULLVERSION_KEY = "java.fullversion";
  
  public static void main(String[] args) throws Exception {
    // Only args[0] selects the task; anything that matches none of the three flags falls through
    // to bootstrap generation.
    if (args.length > 0 && "-license".equals(args[0])) {
      handleLicenseQuery(args);
    } else if (args.length > 0 && "-go-offline".equals(args[0])) {
      // Validation runs with no license data before LicenseManager.flags is inspected below.
      LicenseManager.validate(null);
      Integer days = null;
      // only ask for a duration when flag 0x4 is set and flag 0x10 is not
      if ((LicenseManager.flags & 4) != 0 && (LicenseManager.flags & 0x10) == 0) {
        if (args.length > 1) {
          String daysString = args[1];
          try {
            // A non-numeric value leaves days null, so the offline request sees the same null as
            // when no count is given. Values above 15 are capped, so 30 becomes 15; zero and
            // negative values pass through unchanged.
            days = Integer.valueOf(daysString);
            if (days != null && days.intValue() > 15) {
              Log.echo();
              Log.echo("Tip: the maximum length of offline period is 15 days");
              Log.echo();
              days = new Integer(15);
            }
          } catch (NumberFormatException nfe) {
            Log.echo();
            Log.echo("The number of offline days was given using an invalid format");
            Log.echo();
          }
        } else {
          Log.echo();
          Log.echo("Tip: add the number of offline days after \"-go-offline\" parameter!");
          Log.echo();
        }
      }
      // days is still null here when flag 0x4 is clear, when flag 0x10 is set, or when the count
      // was missing or invalid.
      handleGoOffline(days);
    } else if (args.length > 0 && "-go-online".equals(args[0])) {
      handleGoOnline();
    } else {
      handleBootstrapGeneration();
    }
  }
  
 /**
  * A task for online licensing.
  */
 private static void handleGoOnline() {
   // The current license is validated before an online token is requested.
   LicenseManager.validate(null);
   Log.echo();
   if (LicenseTokens.acquireOnline(true)) {
     Log.echo("SUCCESS: Acquired a new on-line license token.");
   } else {
     Log.echo("FAILED: Could not acquire an on-line license token.");
   }
 }
  
  /**
   * A task for offline licensing.
   * @param days offline license duration, or <code>null</code> if not given
   */
  private static void handleGoOffline(Integer days) {
    Log.echo();
    // Without flag 0x4 no token is requested at all; the warning is followed by the FAILED line
    // below.
    if ((LicenseManager.flags & 4) == 0) {
      Log.echoPrefix("WARNING! WARNING! WARNING! WARNING! WARNING!");
      Log.echoPrefix("You are not using a JRebel Social or license server license.");
      Log.echoPrefix("WARNING! WARNING! WARNING! WARNING! WARNING!");
    } else {
      // Only a successful acquisition returns early; a failed request also falls through to the
      // FAILED line.
      if (LicenseTokens.acquireOffline(days, true)) {
        Log.echo("SUCCESS: Acquired a new off-line license token.");
        return;
      }
    }

    Log.echo("FAILED: Could not acquire an off-line license token.");
  }

  /**
   * A task for querying for product licensing.
   */
  private static void handleLicenseQuery(String[] args) throws FileNotFoundException, IOException {
    // Expected layout: args[1] is the output file path and args[2] is optional license data for
    // validate, which gets null when it is absent.
    String licenseData = null;
    if (args.length > 2) {
      licenseData = args[2];
    }
    String licenseValidationDescription = LicenseManager.validate(licenseData);
    if (args.length > 1) {
      File c = new File(args[1]);
      // The output file is deleted first, so a null description leaves no file rather than stale
      // content; validation still runs when no path is given.
      c.delete();
      if (licenseValidationDescription != null) {
        FileOutputStream fo = new FileOutputStream(c);
        PrintWriter w = new PrintWriter(fo);
        w.println(licenseValidationDescription);
        // The writer is flushed before the underlying stream is closed so that the buffered text
        // reaches the file.
        w.flush();
        fo.close();
      }
    }
  }

  /**
   * Generates the bootstrap JAR.
   */
  private static void handleBootstrapGeneration() {
    try {
      File bootstrapJar = REBEL_BOOTSTRAP_FILE == null ? null : new File(REBEL_BOOTSTRAP_FILE);
      if (bootstrapJar == null) {
        File rebelJarLocation = RebelUtil.getRebelJarPath();
        File rebelHomeDir = ProductInfo.getHomeDir();
        // Without a home directory the JAR is placed beside the agent JAR.
        if (rebelHomeDir != null) {
          bootstrapJar = new File(rebelHomeDir, REBEL_BOOTSTRAP_FILE_NAME);
        } else {
          bootstrapJar = new File(rebelJarLocation.getParentFile(), REBEL_BOOTSTRAP_FILE_NAME);
        }
      } else {
        try {
          // If canonicalisation fails, the path is kept as given; parent directories are created
          // only for this explicit path.
          bootstrapJar = bootstrapJar.getCanonicalFile();
        } catch (IOException ioe) {}
        bootstrapJar.getParentFile().mkdirs();
      }
      try {
        writeBootstrapJar(bootstrapJar);
      } catch (IOException ioe) {
        // The wrapped exception then reaches the outer catch, which hands it to logAndRethrow like
        // any other throwable.
        throw new BootstrapException(ioe);
      }
      String javaVersion = System.getProperty("java.runtime.version");
      if (isVendorIBM()) javaVersion = System.getProperty("java.fullversion").replaceAll("enabled",
                                                                                        "").replaceAll("disabled",
                                                                                                       "");
      System.out.println(ProductInfo.getProductName()
                         + ": Generated boostrap JAR for Java version '" + javaVersion
                         + "' and " + ProductInfo.getProductName() + " version '"
                         + Install.class.getPackage().getSpecificationVersion()
                         + "': " + bootstrapJar.getAbsolutePath());
    } catch (Throwable t) {
      // Whatever logAndRethrow returns is thrown, so every failure leaves this method as an
      // exception.
      throw RebelUtil.logAndRethrow(t);
    }
  }

  /**
   * Writes a bootstrap jar including the transformed classes and
   * a properties file with the Java and product versions.
   *
   * @param file file to be written
   */
  public static void writeBootstrapJar(File file) throws IOException {
    // Entries are written in the processor map's iteration order, with the properties entry last.
    JarOutputStream jar = new JarOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
    try {
      for (Map.Entry entry : (Set<Map.Entry>) BootstrapProcessors.processors.entrySet()) {
        transformClass(jar, (Class)entry.getKey(), (ClassBytecodeProcessor)entry.getValue());
      }

      String javaVersion = System.getProperty("java.runtime.version");
      String javaVendor = System.getProperty(JAVA_VENDOR_KEY);
      // The same vendor test as isVendorIBM, but a missing java.fullversion keeps it null here
      // instead of being stripped.
      if (javaVendor != null && javaVendor.indexOf(IBM_VENDOR_VALUE) != -1) {
        javaVersion = System.getProperty(JAVA_FULLVERSION_KEY);
        if (javaVersion != null) javaVersion = javaVersion.replaceAll("enabled", "").replaceAll("disabled", "");
      }

      Properties props = new Properties();
      props.setProperty("java.runtime.version", javaVersion);
      props.setProperty("rebel.version", Install.class.getPackage().getSpecificationVersion());
      jar.putNextEntry(new JarEntry(REBEL_BOOTSTRAP_PROPERTIES));
      // store writes into the current JAR entry; with null comments it adds only its timestamp
      // comment line.
      props.store(jar, null);
      jar.flush();
      jar.close();
    } finally {
      try {
        // The second close in finally releases the file when a transform or write throws; any
        // error from it is logged, not thrown.
        jar.close();
      } catch (Throwable t) {
        Log.errorEcho(t);
      }
    }
  }

  private static void transformClass(JarOutputStream jar, Class clazz, ClassBytecodeProcessor processor) throws IOException {
    // simple byte code transformation
    byte[] oldByteCode = BytecodeUtil.getClassBytes(clazz);
    // A processor signals no change by returning the very same array.
    byte[] newByteCode = processor.process(clazz.getClassLoader(), clazz.getName(), oldByteCode);
    // The comparison is by reference, so an identical copy is still written; the entry path is the
    // internal name, so com.a.B becomes com/a/B.class.
    if (newByteCode != oldByteCode) {
      // only write if something has been transformed
      jar.putNextEntry(new JarEntry(clazz.getName().replace('.', '/') + ".class"));
      jar.write(newByteCode);
      jar.flush();
    }
  }

  /**
   * Checks if the Java vendor is IBM.
   * 
   * @return <code>true</code> if the vendor is IBM Corporation
   */
  public static boolean isVendorIBM() {
    // True for any vendor string containing IBM Corporation; a missing property gives false.
    String vendor = System.getProperty(JAVA_VENDOR_KEY);
    return vendor != null && vendor.indexOf(IBM_VENDOR_VALUE) != -1;
  }
}
