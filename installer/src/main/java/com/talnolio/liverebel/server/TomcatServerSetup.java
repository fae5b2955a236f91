/*
 * Detects a Tomcat install by its catalina script in bin and prepares it for launch through the
 * agent run script. isFound records catalina.bat or catalina.sh, which setup, getRunCommand and
 * the chmod step all read, so it must run first. setup passes an existing setenv script to
 * addInitCallToEnd and, off Windows, marks catalina executable. On Windows, setupForService looks
 * for service.bat and a tomcatN.exe. It then writes a service.cmd into the agent bin directory by
 * filling the embedded batch template with that executable's name.
 */
package com.talnolio.liverebel.server;

import com.talnolio.liverebel.BaseServerSetup;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * The only instance field is the catalina script path that isFound chooses; the template and its
 * placeholder are static.
 */
public class TomcatServerSetup extends BaseServerSetup {

  public String getName() {
    return "Tomcat";
  }

  /**
   * Set by isFound even when the file is absent; read by setup, getRunCommand and
   * makeCatalinaScriptExecutable.
   */
  private File catalinaScript;

  public boolean isFound() {
    // Checked first, so a server home with no bin directory is rejected before a script name is
    // chosen.
    File bin = new File(context.getServerHome(), "bin");
    if (!bin.exists()) {
      return false;
    }

    // The script name depends only on the platform: catalina.bat on Windows, catalina.sh
    // elsewhere.
    catalinaScript = new File(bin, context.isWindows() ? "catalina.bat" : "catalina.sh");
    return catalinaScript.exists();
  }

  /**
   * Computes the setenv path on its own, but the chmod step reads catalinaScript, so isFound must
   * still have run.
   */
  public void setup() throws IOException {
    // There may be file "setenv.sh" in tomcat's bin directory
    File setEnvScript = new File(new File(context.getServerHome(), "bin"), context.isWindows() ? "setenv.bat" : "setenv.sh");
    // An absent setenv script is normal and is skipped; only an existing one is passed on.
    if (setEnvScript.exists()) {
      addInitCallToEnd(setEnvScript);
    }
    makeCatalinaScriptExecutable();
  }

  /**
   * Returns true on Windows without doing anything, since no execute bit is needed there.
   * Elsewhere it starts chmod u+x on the catalina script and returns false only if that process
   * cannot be started.
   */
  private boolean makeCatalinaScriptExecutable() {
    if (context.isWindows()) {
      return true;
    } else {
      try {
        // the path is passed as a single argument so that spaces in it survive
        Runtime.getRuntime().exec(new String[] { "chmod", "u+x", String.valueOf(catalinaScript) });
        // Runtime.exec returns once the process is launched, so true here does not mean chmod has
        // finished or succeeded.
        return true;
      } catch (IOException e) {
        // Thrown when the command cannot be run, for example if chmod is not on the path.
        return false;
      }
    }
  }

  public String getRunCommand() {
    return new StringBuffer().append(context.getAgentDir().getRunScript()).append(" ").append(catalinaScript).append(" run").toString();
  }

  /**
   * Tomcat is installed as service in slightly different way.
   *
   * @return true if post fixing / workarounds are applied.
   */
  public boolean setupForService() throws IOException {
    // Windows only; on any other platform it returns false at once without writing anything.
    if (!context.isWindows()) {
      return false;
    }

    // Each failed precondition returns false rather than throwing, so the caller can tell that no
    // patched script was produced.
    File bin = new File(context.getServerHome(), "bin");
    if (!bin.exists()) {
      return false;
    }

    // Requires bin/service.bat to exist before any script is generated.
    File serviceScript = new File(bin, "service.bat");
    if (!serviceScript.exists()) {
      return false;
    }

    // Yields the executable's base name, such as tomcat6, or null when bin holds none of
    // tomcat4.exe to tomcat9.exe.
    String tomcatServiceExecutableName = findTomcatServiceExecutableName();
    // Without a service executable there is nothing to name the service after or install it with,
    // so no script is written.
    if (tomcatServiceExecutableName == null) {
      return false;
    }

    // Starts false so that only a completed write reports success.
    boolean success = false;
    // Written as service.cmd in the agent's bin directory, replacing any earlier copy; the
    // template's usage text refers to this name.
    File patchedScript = new File(context.getAgentDir().getBin(), "service.cmd");
    try {
      patchServiceScript(serviceScript, patchedScript, tomcatServiceExecutableName);
      success = true;
    } catch (Exception e) {
      // Any failure while building or writing the script is printed on the console with its
      // message and becomes a false result; nothing is rethrown.
      System.out.println(new StringBuffer().append("Wasn't able to produce batch script to install this Tomcat as service, because of: ").append(e.getMessage()).toString());
    }


    return success;
  }

  /**
   * Scans bin for tomcat4.exe through tomcat9.exe in ascending order and returns the first match
   * without its .exe suffix, because the template appends .exe itself. For example, bin holding
   * tomcat6.exe and tomcat7.exe yields tomcat6. Returns null when bin or every candidate is
   * missing.
   */
  private String findTomcatServiceExecutableName() {
    File bin = new File(context.getServerHome(), "bin");
    if (!bin.exists()) {
      return null;
    }

    // The bounds 4 and 10 mean exactly six names are tried: tomcat4 to tomcat9.
    for (int i = 4; i < 10; i++) {
      String tomcatVersionString = new StringBuffer().append("tomcat").append(i).toString();
      final String filename = new StringBuffer().append(tomcatVersionString).append(".exe").toString();
      File exe = new File(bin, filename);
      if (exe.exists()) {
        // The suffix-free name also serves as the default Windows service name in the template.
        return tomcatVersionString;
      }
    }

    return null;
  }

  /**
   * Replaces every {tomcatXXX} in the template with the executable name and writes the result. The
   * script's service name, executable path and CATALINA_HOME probes therefore all use it; for
   * tomcat6, set SERVICE_NAME={tomcatXXX} becomes set SERVICE_NAME=tomcat6.
   */
  private void patchServiceScript(File originalScript, File patchedScript, String tomcatServiceExecutableName) throws IOException {
    // replaceAll treats the name as a replacement pattern; tomcatN names contain no $ or
    // backslash, so they are inserted literally.
    String toWrite = defaultServiceScript.replaceAll(tomcatExePlaceHolder, tomcatServiceExecutableName);
    FileUtils.writeStringToFile(patchedScript, toWrite);
  }

  /**
   * A regular expression, not plain text: the braces are escaped because { starts a repetition
   * count in Java regex, so this matches the literal {tomcatXXX}.
   */
  private static String tomcatExePlaceHolder = "\\{tomcatXXX\\}";

  /**
   * Batch template for service.cmd. It takes CATALINA_HOME from the environment, or else tries the
   * current directory and up to two parents, and exits with code 404 if none holds
   * {tomcatXXX}.exe. The first argument is install, remove or uninstall, start or stop; the second
   * is an optional service name. Install registers the service through the executable with the
   * agent daemon Bootstrap as start and stop class and lr-agent\lib\lr-daemon.jar on the
   * classpath. Its start parameters are joined by '#', which is why spaces in the custom options
   * are turned into '#'.
   */
  private static String defaultServiceScript =
      "@echo off\n"
          + "SETLOCAL EnableDelayedExpansion\n"
          + "rem Licensed to the Apache Software Foundation (ASF) under one or more\n"
          + "rem contributor license agreements.  See the NOTICE file distributed with\n"
          + "rem this work for additional information regarding copyright ownership.\n"
          + "rem The ASF licenses this file to You under the Apache License, Version 2.0\n"
          + "rem (the \"License\"); you may not use this file except in compliance with\n"
          + "rem the License.  You may obtain a copy of the License at\n"
          + "rem\n"
          + "rem     http://www.apache.org/licenses/LICENSE-2.0\n"
          + "rem\n"
          + "rem Unless required by applicable law or agreed to in writing, software\n"
          + "rem distributed under the License is distributed on an \"AS IS\" BASIS,\n"
          + "rem WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied.\n"
          + "rem See the License for the specific language governing permissions and\n"
          + "rem limitations under the License.\n"
          + "\n"
          + "\n"
          + "rem Provide custom options for the server by editing these three lines, \n"
          + "rem if your parameter contains ';' or '#' characters, include the whole \n"
          + "rem parameter definition in apostrophes, look at the exaxmple below:\n"
          + "\n"
          + "rem set \"CUSTOM_JVM_OPTS=-Xmx256m -Dsuper-prop=true '-DwithHash=###'\"\n"
          + "\n"
          + "set errorcode=\n"
          + "\n"
          + "set \"CUSTOM_JVM_OPTS=\"\n"
          + "set \"CUSTOM_CLASSPATH=\"\n"
          + "set \"CUSTOM_SERVER_PARAMS=\"\n"
          + "\n"
          + "\n"
          + "rem Due to the nature of utility to create windows services that we use\n"
          + "rem all spaces in parameters need to be encoded as ';' or '#'.\n"
          + "rem so we process your custom params and substitute your spaces for the \n"
          + "rem needed characters: ' ' -> '#'\n"
          + "\n"
          + "if not \"!CUSTOM_JVM_OPTS!\" == \"\" (\n"
          + "  rem replace \" \" with \"#\"\n"
          + "  set \"CUSTOM_JVM_OPTS=!CUSTOM_JVM_OPTS: =#!\"\n"
          + "  rem there are more options in the service params - need to append \"#\"\n"
          + "  set \"CUSTOM_JVM_OPTS=!CUSTOM_JVM_OPTS!#\"\n"
          + "  echo CUSTOM_JVM_OPTS=!CUSTOM_JVM_OPTS!\n"
          + ")\n"
          + "\n"
          + "\n"
          + "if not \"!CUSTOM_SERVER_PARAMS!\" == \"\" (\n"
          + "  rem replace \" \" with \"#\"\n"
          + "  set \"CUSTOM_SERVER_PARAMS=!CUSTOM_SERVER_PARAMS: =#!\"\n"
          + "  echo CUSTOM_SERVER_PARAMS=!CUSTOM_SERVER_PARAMS!\n"
          + ")\n"
          + "\n"
          + "if \"%OS%\" == \"Windows_NT\" setlocal\n"
          + "rem ---------------------------------------------------------------------------\n"
          + "rem NT Service Install/Uninstall script\n"
          + "rem\n"
          + "rem Options\n"
          + "rem install                Install the service using {tomcatXXX} as service name.\n"
          + "rem                        Service is installed using default settings.\n"
          + "rem remove                 Remove the service from the System.\n"
          + "rem\n"
          + "rem name        (optional) If the second argument is present it is considered\n"
          + "rem                        to be new service name                                           \n"
          + "rem\n"
          + "rem $Id: service.bat 908749 2010-02-10 23:26:42Z devuser $\n"
          + "rem ---------------------------------------------------------------------------\n"
          + "\n"
          + "rem Guess CATALINA_HOME if not defined\n"
          + "set \"CURRENT_DIR=%cd%\"\n"
          + "if not \"%CATALINA_HOME%\" == \"\" goto gotHome\n"
          + "set \"CATALINA_HOME=%cd%\"\n"
          + "if exist \"%CATALINA_HOME%\\bin\\{tomcatXXX}.exe\" goto okHome\n"
          + "rem CD to the upper dir (maybe we are in lr-agent dir)\n"
          + "cd ..\n"
          + "set \"CATALINA_HOME=%cd%\"\n"
          + "if exist \"%CATALINA_HOME%\\bin\\{tomcatXXX}.exe\" goto okHome\n"
          + "rem CD to the upper dir (maybe we were initially in lr-agent/bin dir)\n"
          + "cd ..\n"
          + "set \"CATALINA_HOME=%cd%\"\n"
          + "if exist \"%CATALINA_HOME%\\bin\\{tomcatXXX}.exe\" goto okHome\n"
          + "rem\n"
          + "echo didn't manage to detect catalina home\n"
          + "set errorcode=404\n"
          + "goto end\n"
          + "\n"
          + ":gotHome\n"
          + "if exist \"%CATALINA_HOME%\\bin\\{tomcatXXX}.exe\" goto okHome\n"
          + "echo The tomcat.exe was not found...\n"
          + "echo The CATALINA_HOME environment variable is not defined correctly.\n"
          + "echo This environment variable is needed to run this program\n"
          + "set errorcode=404\n"
          + "goto end\n"
          + "rem Make sure prerequisite environment variables are set\n"
          + "if not \"%JAVA_HOME%\" == \"\" goto okHome\n"
          + "echo The JAVA_HOME environment variable is not defined\n"
          + "echo This environment variable is needed to run this program\n"
          + "goto end \n"
          + ":okHome\n"
          + "if not \"%CATALINA_BASE%\" == \"\" goto gotBase\n"
          + "set \"CATALINA_BASE=%CATALINA_HOME%\"\n"
          + ":gotBase\n"
          + " \n"
          + "set \"EXECUTABLE=%CATALINA_HOME%\\bin\\{tomcatXXX}.exe\"\n"
          + "\n"
          + "rem Set default Service name\n"
          + "set SERVICE_NAME={tomcatXXX}\n"
          + "set PR_DISPLAYNAME=LiveRebel'ed Apache Tomcat\n"
          + "\n"
          + "if \"%1\" == \"\" goto displayUsage\n"
          + "if \"%2\" == \"\" goto setServiceName\n"
          + "set SERVICE_NAME=%2\n"
          + "set PR_DISPLAYNAME=LiveRebel'ed Apache Tomcat %2\n"
          + ":setServiceName\n"
          + "if %1 == install goto doInstall\n"
          + "if %1 == remove goto doRemove\n"
          + "if %1 == uninstall goto doRemove\n"
          + "if %1 == start goto doStart\n"
          + "if %1 == stop goto doStop\n"
          + "echo Unknown parameter \"%1\"\n"
          + "goto end\n"
          + "\n"
          + ":displayUsage\n"
          + "echo.\n"
          + "echo Usage: service.cmd install/remove [service_name]\n"
          + "echo Also:  service.cmd start/stop service_name\n"
          + "goto end\n"
          + "\n"
          + ":doStart\n"
          + "echo Starting service %SERVICE_NAME%\n"
          + "sc start %SERVICE_NAME% >nul 2>&1 \n"
          + "set errorcode=%errorlevel%\n"
          + "if %errorcode% neq 0 (\n"
          + "  echo Was unable to start %SERVICE_NAME%\n"
          + ")\n"
          + "goto end\n"
          + "\n"
          + ":doStop\n"
          + "echo Stopping service %SERVICE_NAME%\n"
          + "sc stop %SERVICE_NAME% >nul 2>&1 \n"
          + "set errorcode=%errorlevel%\n"
          + "if %errorcode% neq 0 (\n"
          + "  if %errorcode% == 109 (\n"
          + "    rem sometimes stop exits with errorcode 109 but stopping will still succeed\n"
          + "    echo errorlevel of stopping service was %errorcode% but usually this still causes service to stop\n"
          + "    sc query %SERVICE_NAME%\n"
          + "  ) else (\n"
          + "    echo Was unable to stop %SERVICE_NAME%\n"
          + "  )\n"
          + ")\n"
          + "goto end\n"
          + ":doRemove\n"
          + "rem Remove the service\n"
          + "\"%EXECUTABLE%\" //DS//%SERVICE_NAME%\n"
          + "set errorcode=%errorlevel%\n"
          + "if %errorcode% neq 0 (\n"
          + "  rem in case of failure output.. \n"
          + "  rem 1) is following if service doesn't exist: \"The specified service does not exist as an installed service.\\nUnable to delete '%SERVICE_NAME%' service\"\n"
          + "  rem 2) starts with following if not running with admin rights: \"Access is denied.\"\n"
          + ") else (\n"
          + "  echo The service '%SERVICE_NAME%' has been removed\n"
          + ")\n"
          + "goto end\n"
          + "\n"
          + ":doInstall\n"
          + "rem Install the service\n"
          + "echo Installing the service '%SERVICE_NAME%' ...\n"
          + "echo Using CATALINA_HOME:    \"%CATALINA_HOME%\"\n"
          + "echo Using CATALINA_BASE:    \"%CATALINA_BASE%\"\n"
          + "echo Using JAVA_HOME:        \"%JAVA_HOME%\"\n"
          + "\n"
          + "rem Use the environment variables as an example\n"
          + "rem Each command line option is prefixed with PR_\n"
          + "\n"
          + "set PR_DESCRIPTION=Apache Tomcat Server - http://tomcat.apache.org/\n"
          + "set \"PR_INSTALL=%EXECUTABLE%\"\n"
          + "set \"PR_LOGPATH=%CATALINA_BASE%\\logs\"\n"
          + "set \"PR_CLASSPATH=%CATALINA_HOME%\\lr-agent\\lib\\lr-daemon.jar\"\n"
          + "rem Set the server jvm from JAVA_HOME\n"
          + "set \"PR_JVM=%JAVA_HOME%\\jre\\bin\\server\\jvm.dll\"\n"
          + "if exist \"%PR_JVM%\" goto foundJvm\n"
          + "rem Set the client jvm from JAVA_HOME\n"
          + "set \"PR_JVM=%JAVA_HOME%\\jre\\bin\\client\\jvm.dll\"\n"
          + "if exist \"%PR_JVM%\" goto foundJvm\n"
          + "set PR_JVM=auto\n"
          + ":foundJvm\n"
          + "echo Using JVM:              \"%PR_JVM%\"\n"
          + "\"%EXECUTABLE%\" //IS//%SERVICE_NAME% --StartClass com.talnolio.liverebel.daemon.impl.Bootstrap --StopClass com.talnolio.liverebel.daemon.impl.Bootstrap --StartParams -cp#'%CATALINA_BASE%\\bin\\tomcat-juli.jar;%CATALINA_HOME%\\bin\\tomcat-juli.jar;%CATALINA_HOME%\\bin\\bootstrap.jar;%CATALINA_HOME%\\lib\\*;%CUSTOM_CLASSPATH%'#-Djava.io.tmpdir=%CATALINA_BASE%\\temp#-Djava.util.logging.manager=org.apache.juli.ClassLoaderLogManager#-Djava.util.logging.config.file=%CATALINA_BASE%\\conf\\logging.properties#-Dcatalina.base=%CATALINA_BASE%#-Dcatalina.home=%CATALINA_HOME%#-Djava.endorsed.dirs=%CATALINA_HOME%\\endorsed#!CUSTOM_JVM_OPTS!org.apache.catalina.startup.Bootstrap#start#!CUSTOM_SERVER_PARAMS! --StopParams stop\n"
          + "set errorcode=%errorlevel%\n"
          + "if %errorcode% neq 0 (\n"
          + "  echo Was unable to start %SERVICE_NAME%\n"
          + "  echo Failed installing '%SERVICE_NAME%' service\n"
          + "  goto end\n"
          + ")\n"
          + "rem service successfully installed\n"
          + "rem Clear the environment variables. They are not needed any more.\n"
          + "set PR_DISPLAYNAME=\n"
          + "set PR_DESCRIPTION=\n"
          + "set PR_INSTALL=\n"
          + "set PR_LOGPATH=\n"
          + "set PR_CLASSPATH=\n"
          + "set PR_JVM=\n"
          + "rem Set extra parameters\n"
          + "\"%EXECUTABLE%\" //US//%SERVICE_NAME% ++Environment LR_AGENT_HOME=%CATALINA_BASE%\\lr-agent ++Environment CATALINA_HOME=%CATALINA_HOME% ++Environment CATALINA_BASE=%CATALINA_BASE% --JvmOptions \"-Dcatalina.base=%CATALINA_BASE%;-Dcatalina.home=%CATALINA_HOME%;-Djava.endorsed.dirs=%CATALINA_HOME%\\endorsed\" --StartMode jvm --StopMode jvm --Startup auto\n"
          + "rem More extra parameters\n"
          + "set \"PR_LOGPATH=%CATALINA_BASE%\\logs\"\n"
          + "set PR_STDOUTPUT=auto\n"
          + "set PR_STDERROR=auto\n"
          + "\"%EXECUTABLE%\" //US//%SERVICE_NAME%\n"
          + "echo The service '%SERVICE_NAME%' has been installed.\n"
          + "\n"
          + ":end\n"
          + "cd \"%CURRENT_DIR%\"\n"
          + "if not \"x%errorcode%\" == \"x\" (\n"
          + "  exit /b %errorcode%\n"
          + ")\n";
}
