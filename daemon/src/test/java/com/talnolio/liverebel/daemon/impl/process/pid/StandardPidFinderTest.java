package com.talnolio.liverebel.daemon.impl.process.pid;

import static org.junit.Assert.assertEquals;

import com.talnolio.liverebel.daemon.impl.process.ProcessCommand;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;

public class StandardPidFinderTest {

  /** The shell is no Java process, so jps cannot find it: the PID comes from the Process. */
  @Test
  public void findsTheStartedProcessOwnPid() throws Exception {
    ProcessCommand command = new ProcessCommand(new String[] {"sh", "-c", "echo $$; exec sleep 5"});
    Process process = Runtime.getRuntime().exec(command.getCmdarray());
    try {
      String printed = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
      assertEquals(printed, StandardPidFinder.getInstance().findPID(command, process));
    } finally {
      process.destroy();
    }
  }
}
