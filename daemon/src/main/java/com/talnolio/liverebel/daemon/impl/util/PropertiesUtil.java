/*
 * Loads a properties file into a Properties object the caller passes in, and writes a Properties
 * object back to a file. A load records a startup log message saying whether a file was found and
 * loaded. At debug level it also records every key and value, sorted by key. A missing file on
 * load is only logged. An IOException in load or store becomes a RuntimeException naming the file,
 * and the stream is closed quietly in finally either way.
 */
package com.talnolio.liverebel.daemon.impl.util;

import com.talnolio.liverebel.daemon.impl.log.DaemonLogging;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertiesUtil {
  /**
   * Adds to the entries already in props, and any key also in the file is overwritten; a missing
   * file leaves props unchanged and throws nothing.
   */
  public static void loadProperties(File file, Properties props) {
    if (!file.exists()) {
      if (DaemonLogging.isInfoLevelEnabled()) {
        DaemonLogging.addStartupLogMessage(PropertiesUtil.class, "No properties found at " + file);
      }
    } else {
      InputStream in = null;
      try {
        in = new FileInputStream(file);
        props.load(in);
        
        if (DaemonLogging.isInfoLevelEnabled()) {
          DaemonLogging.addStartupLogMessage(PropertiesUtil.class, "Loaded properties from " + file);
        }

        // Reached only after props.load succeeds, so the dump shows the merged result, including
        // entries props held before this call.
        dumpProps(props);
      } catch (IOException e) {
        throw new RuntimeException("Could not load properties from '" + file + "'", e);
      } finally {
        IOUtils.closeQuietly(in);
      }
    }
  }

  /**
   * FileOutputStream replaces any existing file content, and the null comment means no header line
   * is written.
   */
  public static void store(Properties props, File file) {
    Logger log = LoggerFactory.getLogger(PropertiesUtil.class);

    log.info("Storing properties to {}.", file);

    OutputStream out = null;
    try {
      out = new FileOutputStream(file);
      props.store(out, null);
    } catch (IOException e) {
      throw new RuntimeException("Could not write '" + file + "'", e);
    } finally {
      IOUtils.closeQuietly(out);
    }
  }
  
  private static void dumpProps(Properties props) {
    if (!DaemonLogging.isDebugLevelEnabled()) {
      return;
    }

    try {
      StringWriter writer = new StringWriter();
      // The BufferedWriter holds text until the flush below, which is why the StringWriter is read
      // only after that flush.
      BufferedWriter out = new BufferedWriter(writer);
  
      out.write("Properties found: ");
      out.newLine();
    
      Map<Object, Object> map = props;
  
      // Sort the properties by key
      try {
        // TreeMap orders entries by key, which throws if the keys are not mutually comparable; the
        // map then stays the unsorted props and the dump still runs.
        map = new TreeMap<Object, Object>(map);
      } catch (Exception e) {
        System.err.println("Failed: " + e);
        e.printStackTrace(System.err);
      }
  
      for (Iterator<Map.Entry<Object, Object>> i = map.entrySet().iterator(); i.hasNext(); ) {
        Map.Entry<Object, Object> e = i.next();
        out.write(e.getKey() + "=" + e.getValue());
        out.newLine();
      }
      
      out.flush();
      
      DaemonLogging.addStartupLogMessage(PropertiesUtil.class, writer.getBuffer().toString());
    }
    catch (Throwable e) {
      System.err.println("Failed to log properties:" + e);
      e.printStackTrace(System.err);
    }
  }
}
