/*
 * Shared installer state that the steps read and write: platform, server home in relative and
 * resolved form, agent directory and homes, admin-script flag, old JVM id, and property and file
 * lookups.
 */
package com.talnolio.liverebel;

import java.io.File;

public interface SetupContext {

  boolean isWindows();

  /**
   * Returns relative server home.
   */
  File getServerHome();

  /**
   * Returns resolved server home.
   */
  File getServerHomeAbsolute();

  AgentDir getAgentDir();

  void setAgentHomes(File[] agentHomes);

  boolean isAdminScriptEnabled();

  void setAdminScriptEnabled(boolean enabled);

  String getOldJvmId();

  void setOldJvmId(String oldJvmId);

  String getProperty(String string);

  File getFile(String string);
}
