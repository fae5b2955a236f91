/*
 * Fallback setup that needs no detection: it runs exampleApplication.jar with java -jar through
 * the agent run script. instruct first prints why no server was detected, then defers to the base
 * instructions.
 */
package com.talnolio.liverebel.server;

import com.talnolio.liverebel.BaseServerSetup;

public class StandaloneApplicationSetup extends BaseServerSetup {

  public String toString() {
    return getName();
  }

  public String getName() {
    return "standalone application";
  }

  public String getRunCommand() {
    return new StringBuffer().append(context.getAgentDir().getRunScript()).append(" java -jar exampleApplication.jar").toString();
  }

  public void instruct() {
    System.out.println(new StringBuffer()
        .append("Either you ran this installer in wrong directory so that we couldn't detect \n")
        .append("server, or You decided to use ").append(getName())
        .toString());
    super.instruct();
  }

}
