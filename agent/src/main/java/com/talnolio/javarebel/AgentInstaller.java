package com.talnolio.javarebel;

import com.talnolio.liverebel.common.util.AgentFileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;

import org.zeroturnaround.zip.ZipEntryCallback;
import org.zeroturnaround.zip.ZipUtil;

/**
 * Installs an agent update: the agent installer jar that the Command Center serves, whose
 * lr-agent/lib/*.jar replace those of the agent home. Each jar is written beside and then renamed
 * over the old one, so this JVM keeps reading the jar it runs from; the update takes effect at the
 * next start.
 */
public class AgentInstaller {

  private static final String LIB = "lr-agent/lib/";

  public static void install(File installerJar, String version) throws IOException {
    final File lib = new File(AgentFileUtil.getHomeDir(), "lib");
    lib.mkdirs();
    final int[] count = new int[1];
    ZipUtil.iterate(installerJar, new ZipEntryCallback() {
      public void process(InputStream in, ZipEntry entry) throws IOException {
        String name = entry.getName();
        if (entry.isDirectory() || !name.startsWith(LIB) || name.indexOf('/', LIB.length()) >= 0) return;
        File target = new File(lib, name.substring(LIB.length()));
        File next = new File(lib, target.getName() + ".new");
        OutputStream out = new FileOutputStream(next);
        try {
          StreamUtils.copy(in, out);
        } finally {
          out.close();
        }
        if (!next.renameTo(target)) {
          throw new IOException("Could not replace " + target);
        }
        count[0]++;
      }
    });
    if (count[0] == 0) {
      throw new IOException("No agent " + version + " in " + installerJar);
    }
  }
}
