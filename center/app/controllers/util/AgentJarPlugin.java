/*
 * Builds, at application start, a copy of the agent installer jar under /public whose embedded
 * properties entry holds this server's host, port and path. A copy already on disk is reused when
 * its properties match the current AppUrlPlugin values. Otherwise it is deleted and regenerated
 * from the jar under /agent. The resulting Archive is kept in a static field and exposes the
 * public download URL.
 */
package controllers.util;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.zeroturnaround.zip.ZipUtil;

import play.Logger;
import play.Play;
import play.PlayPlugin;

public class AgentJarPlugin extends PlayPlugin {
  
  /**
   * Returns null when startup failed to build the archive, because the failure is only logged and
   * the field stays unset.
   */
  public static String getAgentInstallerUrl() {
    return agentInstallerJar == null ? null : agentInstallerJar.getURL();
  }
  
  // Property keys in the agent's lr-agent.properties
  private static final String PROPERTY_NAME_HOST = "liverebel.host";
  private static final String PROPERTY_NAME_PORT = "liverebel.port";
  private static final String PROPERTY_NAME_PATH = "liverebel.path";
  
  // Agent installer jar file
  private static Archive agentInstallerJar;

  @SuppressFBWarnings(value = "ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD", justification = "called only once on application start/reload")
  @Override
  public void onApplicationStart() {
    try {
      agentInstallerJar = new Archive("lr-agent-installer.jar", "lr-agent/conf/lr-agent.properties");
    } catch (Throwable t) {
      Logger.error(t, "Error occured.");
    }
  }

  /**
   * Describes one served jar: its file name, the zip entry that holds its configuration, and the
   * URL clients download it from.
   */
  public static class Archive {
      String name;
      String confEntryName;
      String publicUrl;

      public Archive(String name, String confEntryName) throws IOException {
        this.name = name;
        this.confEntryName = confEntryName;
        
        // The public URL is the server base URL followed by /public/ and the jar name.
        this.publicUrl = new StringBuilder(String.valueOf(AppUrlPlugin.url)).append(getPublicPath()).toString();
        Logger.debug("Using URL for %s: %s.", name, publicUrl);
        
        prepare();
      }
      
      private String getOriginalPath() {
        return new StringBuilder("/agent/").append(name).toString();
      }
      
      private String getPublicPath() {
        return new StringBuilder("/public/").append(name).toString();
      }

      public String getURL() {
        return publicUrl;
      }
      
      /**
       * Only recomputes the download URL; the properties embedded in the served file are left as
       * they are.
       */
      public void setCenterURL(String centerURL){
        this.publicUrl = new StringBuilder(String.valueOf(centerURL)).append(getPublicPath()).toString();
      }

      public File getFile() {
        return Play.getFile(getPublicPath());
      }

      /**
       * Reuses the public copy when its properties match. Otherwise it deletes that copy and
       * writes the original jar plus a freshly generated properties entry to the public location.
       * Throws if the stale copy can't be deleted or if the original jar is missing.
       */
      public void prepare() throws IOException {
        File modified = getFile();
        if (modified.exists()) {
          // A null entry yields null properties, which checkProperties treats as out of date, so
          // the jar is rebuilt.
          Properties props = loadProperties(ZipUtil.unpackEntry(modified, confEntryName));
          if (checkProperties(props)) {
            Logger.debug("Up to date properties found from %s on disk.", name);
            return;
          }
          Logger.debug("Out of date properties found from %s on disk: %s", name, props);
          if (!modified.delete()) {
            throw new IllegalStateException("Could not delete file: " + modified);
          }
        }
        
        File original = Play.getFile(getOriginalPath());
        if (!original.isFile()) {
          throw new IllegalStateException("File not found: " + original);
        }
        // Copies the original jar into the public file with the properties entry added, leaving
        // the original untouched for later rebuilds.
        ZipUtil.addEntry(original, confEntryName, getProperties(), modified);
        Logger.debug("%s prepared for serving at %s.", name, modified);
      }
    }
  
  /**
   * True only when host, port and path in the jar all equal AppUrlPlugin's current values. Any
   * change to the server address therefore forces prepare to rebuild the jar.
   */
  private static boolean checkProperties(Properties props) {
    // an empty path is not written to the file, so a missing entry means ""
    if (props != null && AppUrlPlugin.host.equals(props.getProperty(PROPERTY_NAME_HOST))
                      && AppUrlPlugin.port.equals(props.getProperty(PROPERTY_NAME_PORT))
                      && AppUrlPlugin.path.equals(props.getProperty(PROPERTY_NAME_PATH, ""))) {
      return true;
    }
    return false;
  }

  private static Properties loadProperties(byte[] bytes) throws IOException {
    if (bytes == null) {
      return null;
    }
    Properties props = new Properties();
    props.load(new ByteArrayInputStream(bytes));
    return props;
  }

  private static byte[] getProperties() throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Properties props = new Properties();
    props.put(PROPERTY_NAME_HOST, AppUrlPlugin.host);
    props.put(PROPERTY_NAME_PORT, AppUrlPlugin.port);
    // Omitting an empty path keeps the written file consistent with the "" default that
    // checkProperties assumes.
    if (AppUrlPlugin.path.length() > 0) {
      props.put(PROPERTY_NAME_PATH, AppUrlPlugin.path);
    }
    
    Logger.debug("Properties file created for lr-agent.jar: %s", props);
    props.store(out, null);
    return out.toByteArray();
  }

  public static Archive getAgentInstallerJar() {
    return agentInstallerJar;
  }

}
