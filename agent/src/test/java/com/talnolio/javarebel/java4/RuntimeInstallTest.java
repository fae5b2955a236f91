package com.talnolio.javarebel.java4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The java4 route: the patched ClassLoader hands each class to RuntimeInstall.transform, which puts
 * a RuntimeInstall.main call at the start of its main method.
 */
public class RuntimeInstallTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void mainOfALoadedClassRecordsItself() throws Exception {
    File src = tmp.newFile("Hello.java");
    Files.write(src.toPath(), "public class Hello { public static void main(String[] a) { System.setProperty(\"hello.ran\", a[0]); } }".getBytes("UTF-8"));
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-d", tmp.getRoot().getPath(), src.getPath()));
    byte[] bytes = Files.readAllBytes(new File(tmp.getRoot(), "Hello.class").toPath());
    byte[] buffer = new byte[bytes.length + 3];
    System.arraycopy(bytes, 0, buffer, 3, bytes.length);

    final byte[] transformed = RuntimeInstall.transform(getClass().getClassLoader(), "Hello", buffer, 3, bytes.length);
    Class<?> hello = new ClassLoader(getClass().getClassLoader()) {
      Class<?> define() {
        return defineClass("Hello", transformed, 0, transformed.length);
      }
    }.define();
    hello.getMethod("main", String[].class).invoke(null, (Object) new String[] {"yes"});

    assertEquals("yes", System.getProperty("hello.ran"));
    assertEquals("Hello", RuntimeInstall.main_class_name);
    assertEquals(Arrays.asList("yes"), Arrays.asList(RuntimeInstall.main_method_args));
    assertTrue(RuntimeInstall.premain_called);
  }

  @Test
  public void aJ9CookieIsFoundAtItsOffset() throws Exception {
    byte[] buffer = new byte[40];
    byte[] cookie = "J9ROMCLASSCOOKIE".getBytes("US-ASCII");
    System.arraycopy(cookie, 0, buffer, 5, cookie.length);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream stdout = System.out;
    System.setOut(new PrintStream(out, true));
    byte[] result;
    try {
      result = RuntimeInstall.transform(getClass().getClassLoader(), "a/B", buffer, 5, 28);
    } finally {
      System.setOut(stdout);
    }
    assertArrayEquals(Arrays.copyOfRange(buffer, 5, 33), result);
    assertTrue(out.toString(), out.toString().contains("-Xshareclasses:none"));
  }
}
