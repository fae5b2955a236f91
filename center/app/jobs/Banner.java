/*
 * At application start, builds a framed text banner with the product name, version and the URL to
 * open, then logs all system properties sorted by key. The banner is always written to the debug
 * log and also printed to standard output in production mode.
 */
package jobs;

import controllers.util.AppUrlPlugin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.TreeMap;

import models.AboutInfo;

import org.apache.commons.lang.SystemUtils;

import play.Logger;
import play.Play;
import play.jobs.Job;
import play.jobs.OnApplicationStart;

@OnApplicationStart
public class Banner extends Job {

  private static final String DELIMITER = "#############################################################";

  @Override
  public void doJob() {
    StringWriter sw = new StringWriter();
    PrintWriter out = new PrintWriter(sw);

    printBanner(out);
    String banner = sw.getBuffer().toString();

    // Only production mode gets the console copy; in other modes the banner appears only in the
    // debug log.
    if (Play.mode.isProd()) {
      System.out.println(banner);
    }

    Logger.debug(SystemUtils.LINE_SEPARATOR + banner);

    dumpSystemProperties();
  }

  private void printBanner(PrintWriter out) {
    AboutInfo info = AboutInfo.getInstance();

    out.println();

    out.println(DELIMITER);
    out.println();

    out.println(" Examplesoft " + info.getName() + " " + info.getVersion());
    out.println(" (c) Copyright Examplesoft Ltd, Exampleland, Sampletown.");
    out.println();
    out.println(" Open your browser at: " + AppUrlPlugin.url);
    out.println();

    out.println(DELIMITER);
  }

  private void dumpSystemProperties() {
    StringWriter sw = new StringWriter();
    PrintWriter out = new PrintWriter(sw);
    out.println("System properties found:");
    // The TreeMap orders the properties alphabetically by key so the dump is stable and easy to
    // scan.
    Map<String, String> map = new TreeMap<String, String>((Map<String, String>)(Object) System.getProperties());
    for (Map.Entry<String, String> e : map.entrySet()) {
      out.print(e.getKey());
      out.print("=");
      out.println(e.getValue());
    }
    Logger.debug(sw.getBuffer().toString());
  }
}
