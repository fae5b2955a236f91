package util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.StringWriter;

import org.junit.Test;

public class StringEscapeUtilTest {

  @Test
  public void anEmptyLogReadsAsNoText() throws Exception {
    File log = File.createTempFile("empty", ".log");
    log.deleteOnExit();
    StringWriter out = new StringWriter();
    assertEquals(0, StringEscapeUtil.write(log, 0, 10240, out, false));
    assertEquals("", out.toString());
  }
}
