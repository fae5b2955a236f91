/*
 * Finds a MAC address by interface name by running ifconfig once and parsing its text. The nested
 * holder class runs the command during its own initialization, so the first getMacForName call
 * pays for it and later calls read the cached map. _getMacPerName turns parse errors and null
 * output into null, which getMacForName reports as no address.
 */
package com.talnolio.liverebel.util.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IfConfig {
  private static final Logger log = LoggerFactory.getLogger(IfConfig.class);

  public static String getMacForName(String name) {
    return Data.getMacForName(name);
  }

  public static Map _getMacPerName(String contents) {
    if (contents == null) {
      return null;
    }
    try {
      return getMacPerNameInternal(contents);
    } catch (Exception e) {
      log.debug("Error occurred:", e);
      return null;
    }
  }

  private static Map getMacPerNameInternal(String contents) throws Exception {
    Map result = new HashMap();
    BufferedReader br = new BufferedReader(new StringReader(contents));
    String strLine = null;

    // A line starting with letters or digits opens a new adaptor named by that leading run, e.g.
    // "eth0: flags" gives "eth0". Indented detail lines fail matches() and keep the current name.
    String aNewAdaptor = "(\\p{Alnum}+).*";
    Pattern aPatternNewAdaptor = Pattern.compile(aNewAdaptor);
    String aMacAddress = "((\\p{XDigit}\\p{XDigit}\\:){5}\\p{XDigit}\\p{XDigit})";
    Pattern aPatternMac = Pattern.compile(aMacAddress);
    String currentName = null;
    while ((strLine = br.readLine()) != null) {
      Matcher aMatcherNewAdaptor = aPatternNewAdaptor.matcher(strLine);
      if (aMatcherNewAdaptor.matches()) {
        currentName = aMatcherNewAdaptor.group(1);
        log.trace("New adaptor: {}", currentName);
      }
      Matcher aMatcherMac = aPatternMac.matcher(strLine);
      // Any line holding six hex pairs joined by colons records that MAC for the current adaptor.
      // A later match overwrites an earlier one, and a MAC seen before any adaptor line is stored
      // under a null key.
      if (aMatcherMac.find()) {
        String mac = aMatcherMac.group(0);
        log.trace("MAC {}", mac);
        result.put(currentName, mac);
      }
    }
    return result;
  }

  private static class Data {
    private static final Map macPerName = _getMacPerName(execute());

    public static String getMacForName(String name) {
      return macPerName == null ? null : (String)macPerName.get(name);
    }

    private static String execute() {
      try {
        try {
          // Retries with the absolute path only when launching by plain name throws IOException. A
          // timeout returns null instead and is not retried.
          return ExecUtil.execute("ifconfig");
        } catch (IOException e) {
          return ExecUtil.execute("/sbin/ifconfig");
        }
      } catch (Throwable t) {
        log.debug("Error occurred:", t);
        return null;
      }
    }
  }
}
