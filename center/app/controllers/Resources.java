/*
 * Play controller actions that browse an application version's resources: they list resources,
 * report whether the version is still being scanned, and show or download a single resource.
 * Viewing goes through view(Resource), which calls getContent to read the bytes. getContent turns
 * compiled class files into an ASM text trace and other files into UTF-8 text, then HTML-escapes
 * the result for the template.
 */
package controllers;

import com.google.gson.JsonPrimitive;

import controllers.util.At;
import controllers.util.Tab;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.List;

import models.Resource;
import models.Version;

import org.apache.commons.lang.StringEscapeUtils;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.util.TraceClassVisitor;

import play.Invoker;
import play.Logger;
import play.db.jpa.Transactional;
import play.mvc.With;
import play.mvc.results.Result;

import util.ErrorUtil;
import util.StringUtil;

@With(Secure.class)
@At(Tab.APPLICATIONS)
@Transactional(readOnly = true)
public class Resources extends BaseController {

  public static void raw(String appId, String verId) {
    Version version = Version.get(appId, verId);
    ErrorUtil.checkVersionExists(appId, verId, version);
    List<Resource> resources = Resource.findAllOrdered(version);
    render(version, resources);
  }

  public static void index(String appId, String verId) {
    Version version = Version.get(appId, verId);
    if (version == null) {
      // Play turns this call to another action into a redirect, so render below is reached only
      // when the version exists.
      Applications.deploymentList(appId);
    }
    render(version);
  }

  public static void getScanningStatus(String appId, String verId) {
    Version version = Version.get(appId, verId);
    String status;
    if (version == null) {
      status = "error";
    } else {
      // A missing version yields "error", otherwise the scanning flag picks "scanning" or
      // "scanned"; the reply is a bare JSON string such as "scanned".
      status = version.scanning ? "scanning" : "scanned";
    }
    renderJSON(new JsonPrimitive(status).toString());
  }

  public static void root(String id) {
    Collection<Resource> resources = Resource.findParentless(id);
    render("Resources/list.html", resources);
  }

  public static void list(Long id) {
    Collection<Resource> resources = Resource.findByParent(id);
    render(resources);
  }

  public static void viewByPath(String appId, String verId, String path) {
    Version version = Version.get(appId, verId);
    ErrorUtil.checkVersionExists(appId, verId, version);
    Resource res = Resource.findByName(version, path);
    ErrorUtil.checkResourceExists(appId, verId, path, res);
    // Calling the public view action redirects to the id-based URL, where the resource is loaded
    // again by its id.
    view(res.id);
  }

  public static void view(Long id) {
    Resource res = Resource.findById(id);
    view(res);
  }

  private static void view(Resource res) {
    notFoundIfNull(res);
    String content = getContent(res);
    if (content == null) {
      // getContent returns null when reading the bytes failed, which it has already logged, so the
      // path is reported as not found.
      notFound(res.fullPath);
    }
    renderArgs.put("res", res);
    renderArgs.put("content", content);
    render();
  }

  public static void download(Long id) throws Exception {
    Resource res = Resource.findById(id);
    notFoundIfNull(res);
    try {
      renderBinary(new FileInputStream(res.getTempFile()), res.getName(), res.getMimeType(), false);
    } catch (IOException e) {
      throw new RuntimeException("Failed to get inputStream of resource file", e);
    }
  }

  static String getContent(Resource resource) {
    byte[] bytes = null;
    try {
      // Class files are read whole because ClassReader needs the complete bytecode; other files
      // use the limited read.
      bytes = resource.isClass() ? resource.getContent() : resource.getContentLimited();
    } catch (RuntimeException e) {
      // Play ends requests by throwing Result and Invoker.Suspend, so these must propagate rather
      // than be logged as read failures.
      if (e instanceof Result || e instanceof Invoker.Suspend) {
        throw e;
      }
      Logger.error(e, "Could not get contents for %s resource '%s':",
          resource.version, resource.fullPath);
    }

    if (bytes == null) {
      return null;
    }

    String content;
    if (resource.isClass()) {
      content = classToString(bytes);
    } else {
      content = StringUtil.utf8String(bytes);
    }

    return StringEscapeUtils.escapeHtml(content);
  }

  private static String classToString(byte[] bytes) {
    ClassReader reader = new ClassReader(bytes);
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    // EXPAND_FRAMES makes the trace print stack map frames in expanded form.
    reader.accept(new TraceClassVisitor(pw), ClassReader.EXPAND_FRAMES);
    pw.flush();
    pw.close();
    sw.flush();
    return sw.getBuffer().toString();
  }

}
