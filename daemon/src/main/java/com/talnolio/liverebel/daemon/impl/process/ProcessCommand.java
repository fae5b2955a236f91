/*
 * Holds a command both as one string and as an argument array, and derives each form from the
 * other. The joined form is joined with single spaces.
 */
package com.talnolio.liverebel.daemon.impl.process;

import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;

public class ProcessCommand {

  private final String command;
  private final String[] cmdarray;

  public ProcessCommand(List cmdList) {
    this((String[])cmdList.toArray(new String[cmdList.size()]));
  }

  public ProcessCommand(String command, String[] args) {
    this(add(command, args));
  }

  public ProcessCommand(String[] cmdarray) {
    this.command = StringUtils.join(cmdarray, ' ');
    this.cmdarray = cmdarray;
  }

  public ProcessCommand(String command) {
    this.command = command;
    // Splits on whitespace only, so "java -jar a.jar" becomes three tokens, and a quoted argument
    // that contains spaces is split as well.
    StringTokenizer st = new StringTokenizer(command);
    cmdarray = new String[st.countTokens()];
    for (int i = 0; st.hasMoreTokens(); i++) {
      cmdarray[i] = st.nextToken();
    }
  }

  public String getCommand() {
    return command;
  }

  public String[] getCmdarray() {
    return cmdarray;
  }

  public String toString() {
    return getCommand();
  }

  private static String[] add(String first, String[] array) {
    String[] result = new String[array.length + 1];
    result[0] = first;
    System.arraycopy(array, 0, result, 1, array.length);
    return result;
  }

}
