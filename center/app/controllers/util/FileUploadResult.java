package controllers.util;

import java.util.HashMap;
import java.util.Map;

import models.util.FileUploadResultSerializer;

import play.mvc.Http;
import play.mvc.Router;
import play.mvc.results.RenderJson;
import play.mvc.results.Result;

/**
 * Outcome of an archive upload, rendered as JSON when thrown from an action. A finished upload has
 * the url of its application's versions; an unfinished one keeps the id of the parked file until
 * the missing name or version is given.
 */
public class FileUploadResult extends Result {

    public String url;
    public String appId;
    public String appVersion;
    public String tempFileId;
    public boolean isOverride;

    public FileUploadResult(String appId, String appVersion) {
        this(appId, appVersion, null);
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("appId", appId);
        this.url = Router.reverse("Applications.versionList", args).url;
    }

    public FileUploadResult(String appId, String appVersion, String tempFileId) {
        this.appId = appId;
        this.appVersion = appVersion;
        this.tempFileId = tempFileId;
    }

    public void setOverride(boolean isOverride) {
        this.isOverride = isOverride;
    }

    @Override
    public void apply(Http.Request request, Http.Response response) {
        new RenderJson(new FileUploadResultSerializer().serialize(this, null, null).toString()).apply(request, response);
    }
}
