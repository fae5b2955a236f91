/*
 * Builds two command lines from the arguments the daemon received: the original, which is the
 * arguments minus any "-jar lr-daemon.jar" pair, and a transformed one that launches "java" with
 * LiveRebel options in front of those arguments. The transformed command attaches lr-agent.jar,
 * unless the command already names it, then passes the daemon URL, the JVM id, selected
 * liverebel.* properties and an optional agent log file. On Java 1.4 or IBM Java 1.5 the agent is
 * loaded from the boot classpath through a bootstrap JAR that a child JVM generates. All work
 * happens in the constructor, and the getters return the results.
 */
package com.talnolio.liverebel.daemon.impl;

import com.talnolio.liverebel.common.util.AgentFileUtil;
import com.talnolio.liverebel.common.util.PropertyManager;
import com.talnolio.liverebel.daemon.impl.process.InfoLogLineHandler;
import com.talnolio.liverebel.daemon.impl.process.ProcessCommand;
import com.talnolio.liverebel.daemon.impl.process.io.LineHandlerStreamHandler;
import com.talnolio.liverebel.daemon.impl.util.JvmId;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.zip.ZipUtil;

public class TargetCommand {
  
  private static final Logger log = LoggerFactory.getLogger(TargetCommand.class);
  
  /**
   * A key is passed to the child as -Dkey=value only when it is set in this JVM's system
   * properties; unset keys are skipped.
   */
  private static final String[] PASS_PROPERTIES = {
    "liverebel.host",
    "liverebel.port",
    "liverebel.path",
    "liverebel.offline",
    "liverebel.logs.dir"
  };
  
  private final ProcessCommand originalCommand;
  private final ProcessCommand transformedCommand;
  
  public TargetCommand(String[] args, ApiHttpExporter apiExporter, JvmId jvmId) {
    if (args == null || args.length == 0) {
      throw new IllegalStateException("Arguments must be provided.");
    }
    
    // Remove lr-daemon.jar if present.
    args = removeDaemonJar(args);
    
    originalCommand = new ProcessCommand(args);
    log.debug("Original command: {}", originalCommand);
    
    List<String> cmdList = new ArrayList<String>();
    cmdList.add("java");
    final boolean isIbmVm = isIbmVm();

    // If the command text already contains "lr-agent.jar", no agent option is added at all.
    if (originalCommand.getCommand().indexOf("lr-agent.jar") == -1) {
      File agent = AgentFileUtil.getAgentjar();
      if(!agent.exists()) {
        throw new DaemonException("Could not find lr-agent.jar at " + agent);
      }
      // build.properties is read only for debug logging and does not change the command.
      String props = getBuildProperties(agent);
      if (props == null) {
        log.debug("No build.properties found from lr-agent.jar.");
      } else {
        log.debug("Following build.properties found from lr-agent.jar:\n{}", props);
      }
      
      // Here the agent goes on the boot classpath after the generated bootstrap, with verification
      // off, e.g. /x/lr-agent-bootstrap.jar and /x/lr-agent.jar on Unix give
      // -Xbootclasspath/p:/x/lr-agent-bootstrap.jar:/x/lr-agent.jar; other VMs use -javaagent.
      if (SystemUtils.IS_JAVA_1_4 || (isIbmVm && SystemUtils.IS_JAVA_1_5)) {
        try {
          File bootstrap = generateBootstrap(agent);
          cmdList.add("-Xbootclasspath/p:" + bootstrap + File.pathSeparatorChar + agent);
          cmdList.add("-noverify");
        } catch (Exception e) {
          throw new RuntimeException("Could not generate bootstrap JAR:", e);
        }
      } else {
        cmdList.add("-javaagent:" + agent);
      }
    }
    

    // The URL always gets a trailing slash.
    cmdList.add("-Dliverebel.daemon.url=" + apiExporter.getLocalURL() + "/");
    cmdList.add("-Drebel.jvm_id=" + jvmId.getId());
    for (int i = 0; i < PASS_PROPERTIES.length; i++) {
      String key = PASS_PROPERTIES[i];
      String val = System.getProperty(key);
      if (val != null) {
        cmdList.add("-D" + key + "=" + val);
      }
    }
    
    String logFile = PropertyManager.getString("liverebel.agent.log", null);
    if (logFile != null) {
      cmdList.add("-Drebel.log.file=" + logFile);
    }
    
    String[] originalCmdArray = originalCommand.getCmdarray();
    // On IBM VMs every -Xshareclasses option from the original arguments is dropped before they
    // are appended.
    if (isIbmVm) {
      originalCmdArray = removeXshareclasses(originalCmdArray);
    }
    // The inserted options sit between "java" and the original arguments.
    cmdList.addAll(Arrays.asList(originalCmdArray));

    transformedCommand = new ProcessCommand(cmdList);
    log.debug("Transformed command: {}", transformedCommand);
  }
  
  public ProcessCommand getOriginalCommand() {
    return originalCommand;
  }
  
  public ProcessCommand getTransformedCommand() {
    return transformedCommand;
  }
  
  /**
   * Removes only the first "-jar" whose next argument contains "lr-daemon.jar", together with that
   * argument, e.g. ["-jar","/opt/lr-daemon.jar","-cp","app"] becomes ["-cp","app"]; a trailing
   * "-jar" with nothing after it is ignored, and the same array is returned when nothing matches.
   */
  private static String[] removeDaemonJar(String[] args) {
    List<String> arguments = new ArrayList<String>(Arrays.asList(args));
    for (int i = 0; i < args.length - 1; i++) {
      if (args[i].equals("-jar") && StringUtils.contains(args[i+1], "lr-daemon.jar")) {
        // The later index is removed first so that index i still points at "-jar".
        arguments.remove(i+1);
        arguments.remove(i);
        return arguments.toArray(new String[arguments.size()]);
      }
    }
    
    return args;
  }
  
  /**
   * Runs JAVA_HOME/bin/java with -Drebel.bootstrap=<path> -jar <agent> and waits for it, returning
   * lr-agent-bootstrap.jar beside the agent only if the child exits with 0 and the file exists,
   * otherwise throwing.
   */
  private static File generateBootstrap(File agent) throws Exception {
    log.debug("Generating bootstrap JAR...");

    // Prepare bootstrap.
    File bootstrap = new File(agent.getParentFile(), "lr-agent-bootstrap.jar");
    // A leftover JAR is deleted first so that the existence check after exit reflects only this
    // run.
    if (bootstrap.exists()) {
      FileUtils.forceDelete(bootstrap);
    }
    
    // Find java executable for Bootstrap generation.
    File javaHome = new File(SystemUtils.JAVA_HOME);
    File javaExecutable = new File(new File(javaHome, "bin"), "java");
    
    // Execute Bootstrap generation.
    String[] command = {javaExecutable.getPath(), "-Drebel.bootstrap=" + bootstrap, "-jar", agent.getPath()};
    log.debug("Executing: {}", Arrays.asList(command));
    Process process = Runtime.getRuntime().exec(command);
    log.debug("Started {}.", process);

    // Consume Output & Error.
    String name = TargetCommand.class.getName() + ".BootstrapGenerator";
    InfoLogLineHandler handler = new InfoLogLineHandler(name);

    // Both streams are drained by separate threads before waitFor, since a child blocked on a full
    // output pipe would never exit.
    new LineHandlerStreamHandler("BootstrapGenerator-OutHandler", process.getInputStream(), handler).start();
    new LineHandlerStreamHandler("BootstrapGenerator-ErrHandler", process.getErrorStream(), handler).start();
    
    // Wait for Process to end.
    int exit = process.waitFor();
    
    if (exit == 0) {
      log.debug("Finished.");
      // Exit code 0 alone is not enough; the JAR must also be present.
      if (!bootstrap.exists()) {
        throw new IllegalStateException("File not found: " + bootstrap);
      }
      return bootstrap;
    } else {
      throw new RuntimeException("Kill returned " + exit + ".");
    }
  }

  /**
   * Returns null when the JAR has no build.properties entry; UTF-8 is a charset every JVM must
   * support, so the catch only wraps.
   */
  private static String getBuildProperties(File agent) {
    byte[] bytes = ZipUtil.unpackEntry(agent, "build.properties");
    if (bytes == null) {
      return null;
    }
    try {
      return new String(bytes, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }
  
  /**
   * Drops each argument starting with "-Xshareclasses", including forms with suboptions, and keeps
   * the rest in order.
   */
  private static String[] removeXshareclasses(String[] args) {
    List<String> result = new ArrayList<String>();
    for (int i = 0; i < args.length; i++) {
      String s = args[i];
      if (!s.startsWith("-Xshareclasses")) {
        result.add(s);
      }
    }
    return result.toArray(new String[result.size()]);
  }
  
  private static boolean isIbmVm() {
    // Requires an exact match of the vendor string.
    return "IBM Corporation".equals(System.getProperty("java.vm.vendor"));
  }
  
}
