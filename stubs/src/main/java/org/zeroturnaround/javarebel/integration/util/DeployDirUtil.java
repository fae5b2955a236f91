/*
 * Stand-in for the host Java agent's SDK deploy-folder helper: the server integrations register
 * the folder their server deploys from; the first one is the default that deployers copy into.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.LoggerFactory;

public class DeployDirUtil {

  public interface DeployDirListener {
    void onDefaultDirUpdate(File dir);
  }

  private static final List<DeployDirListener> listeners = new CopyOnWriteArrayList<DeployDirListener>();
  private static volatile File defaultDir;

  public static File getDefaultDir() {
    return defaultDir;
  }

  public static void addListener(DeployDirListener listener) {
    listeners.add(listener);
  }

  public static void register(File dir) {
    LoggerFactory.getInstance().log("Deploy folder: " + dir);
    if (defaultDir == null) {
      defaultDir = dir;
      for (DeployDirListener listener : listeners) {
        listener.onDefaultDirUpdate(dir);
      }
    }
  }

  /** Deletes a deployed archive or folder. */
  public static void delete(File file) {
    File[] children = file.listFiles();
    if (children != null) {
      for (int i = 0; i < children.length; i++) {
        delete(children[i]);
      }
    }
    file.delete();
  }
}
