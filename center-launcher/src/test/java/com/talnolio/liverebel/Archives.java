package com.talnolio.liverebel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

/** Test helper: small application archives made on the fly, and multipart uploads to the center. */
public class Archives {

  /** A zip of the entries name1, content1, ... (String or byte[]); directories are implied. */
  public static byte[] zip(Object... namesAndContents) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream out = new ZipOutputStream(bytes)) {
      for (int i = 0; i < namesAndContents.length; i += 2) {
        out.putNextEntry(new ZipEntry((String) namesAndContents[i]));
        Object content = namesAndContents[i + 1];
        out.write(content instanceof byte[] ? (byte[]) content : ((String) content).getBytes(StandardCharsets.UTF_8));
        out.closeEntry();
      }
    }
    return bytes.toByteArray();
  }

  public static String liverebelXml(String appId, String version) {
    return "<?xml version=\"1.0\"?>\n<application><name>" + appId + "</name><version>" + version + "</version></application>\n";
  }

  private static File classes;

  /**
   * The class file of class demo.name compiled from its declaration; the classes compiled before
   * are on the class path.
   */
  public static synchronized byte[] compile(String name, String declaration) throws IOException {
    File dir = classes == null ? classes = Files.createTempDirectory("classes").toFile() : classes;
    File source = new File(dir, name + ".java");
    Files.write(source.toPath(), ("package demo;\n" + declaration + "\n").getBytes(StandardCharsets.UTF_8));
    if (ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", dir.getPath(), "-d", dir.getPath(),
        source.getPath()) != 0) {
      throw new IllegalStateException("cannot compile " + declaration);
    }
    return Files.readAllBytes(new File(dir, "demo/" + name + ".class").toPath());
  }

  /** POSTs a multipart form: one file, then the fields name1, value1, ... */
  public static HttpResponse<String> upload(Center session, String path, String fileField, String fileName, byte[] file,
      String... fields) throws IOException, InterruptedException {
    String boundary = "----lr" + System.nanoTime();
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    for (int i = 0; i < fields.length; i += 2) {
      body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1]
          + "\r\n").getBytes(StandardCharsets.UTF_8));
    }
    body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + fileName
        + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
    body.write(file);
    body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
    return session.send(HttpRequest.newBuilder(URI.create(session.url(path)))
        .header("Content-Type", "multipart/form-data; boundary=" + boundary)
        .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())));
  }

  public static String location(HttpResponse<String> response) {
    return response.headers().firstValue("Location").orElse("");
  }

  /** The first group of the pattern in the text; fails when it is not there. */
  public static String find(String regex, String text) {
    Matcher m = Pattern.compile(regex).matcher(text);
    if (!m.find()) {
      throw new AssertionError(regex + " not found in:\n" + text);
    }
    return m.group(1);
  }
}
