/*
 * Intercepts raw HTTP requests whose path equals the route of Uploads.uploadNew and answers them
 * with JSON. It streams the request body to a temp file and hands it to ArchiveSaver with the
 * appId and override parameters from the query string. The upload path is resolved once at
 * application start, and rawInvocation runs before normal routing, so matching requests never
 * reach a controller. Success yields the serialized upload result plus success=true; any failure
 * yields only an error message.
 */
package controllers.util;

import com.google.gson.JsonObject;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

import models.Event;
import models.EventType;
import models.exceptions.ArchiveException;
import models.util.FileUploadResultSerializer;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

import play.Logger;
import play.Play;
import play.PlayPlugin;
import play.mvc.Http;
import play.mvc.Router;
import play.mvc.results.RenderJson;

/**
 * Plugin that handles raw file upload requests.
 */
public class FileUploadPlugin extends PlayPlugin {

  /**
   * Set in onApplicationStart; null until then.
   */
  private String uploadPath;

  @Override
  public void onApplicationStart() {
    uploadPath = Router.reverse("Uploads.uploadNew").url;
  }

  @Override
  public boolean rawInvocation(Http.Request request, Http.Response response) throws Exception {
    // In DEV mode the application starts lazily, so before that uploadPath is not yet set and the
    // request is left to the normal Play pipeline.
    if (Play.mode == Play.Mode.DEV && !Play.started) {
      return false;
    }

    if (uploadPath.equals(request.path)) {
      JsonObject result;
      try {
        result = upload(request, response);
        result.addProperty("success", true);
      } catch (Throwable t) {        
        // Archive errors log only their message; anything else logs the full stack trace, and both
        // record an UPLOAD_FAILED event.
        if(t instanceof ArchiveException) {
          Logger.error("Upload failed: %s", t.getMessage());
          Event.add(EventType.UPLOAD_FAILED, t.getMessage());
        } else {
          Logger.error(t, "Upload failed:");
          Event.add(EventType.UPLOAD_FAILED, t, t.getMessage());
        }
        result = new JsonObject();
        result.addProperty("error", t.getMessage());
      }
      new RenderJson(result.toString()).apply(request, response);
      return true;
    }
    return false;
  }

  private JsonObject upload(Http.Request request, Http.Response response) throws Throwable {
    Http.Header header = request.headers.get("x-file-name");
    String name = header == null ? "upload" : header.value();

    Map<String, String> queryParams = parse(request.querystring);
    String overrideApp = queryParams.get("overrideApp");
    String overrideVer = queryParams.get("overrideVer");
    String appId = queryParams.get("appId");

    // The header value becomes the temp file prefix; File.createTempFile rejects a prefix shorter
    // than three characters, which ends up as an error response.
    File file = File.createTempFile(name, null);
    OutputStream out = null;
    try {
      out = new BufferedOutputStream(new FileOutputStream(file));
      IOUtils.copy(request.body, out);
    } finally {
      IOUtils.closeQuietly(out);
    }
    
    FileUploadResult uploadResult = ArchiveSaver.saveArchive(file, appId, overrideApp, overrideVer);
    
    return new FileUploadResultSerializer().serialize(uploadResult, null, null);
  }

  /**
   * Splits on the first '=' only, so values may contain '=': "appId=a%20b&x=1=2" gives appId "a b"
   * and x "1=2". Only values are URL-decoded. A repeated key keeps the last value; a pair
   * without '=' is skipped.
   */
  private static Map<String, String> parse(String queryString) {
    Map<String, String> result = new LinkedHashMap<String, String>();
    // StringUtils.split skips empty tokens, so "a=1&&b=2" yields two pairs.
    String[] pairs = StringUtils.split(queryString, '&');
    for (String pair : pairs) {
      int i = pair.indexOf('=');
      if (i < 0) {
        continue;
      }
      String key = pair.substring(0, i);
      String value = pair.substring(i + 1);
      try {
        result.put(key, URLDecoder.decode(value, "UTF-8"));
      } catch (UnsupportedEncodingException e) {
        result.put(key, value);
      }
    }
    return result;
  }

}
