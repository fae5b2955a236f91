/*
 * Renders an upload result as JSON with its url, application id, version, temporary file id and
 * override flag, and attaches a success message when a url is present.
 */
package models.util;

import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import controllers.BaseController;
import controllers.util.FileUploadResult;

import java.lang.reflect.Type;

public final class FileUploadResultSerializer implements JsonSerializer<FileUploadResult> {

	public final static String VERSION_UPLOADED_SUCCESSFULLY = "Version %s uploaded successfully";
	
	/**
	 * Renders {@link FileUploadResult} to JSON
	 */
	@Override
	public JsonObject serialize(FileUploadResult fileUploadResult, Type typeOfSrc, JsonSerializationContext context) {
		JsonObject cfg = new JsonObject();
		cfg.addProperty("url", fileUploadResult.url);
		cfg.addProperty("appId", fileUploadResult.appId);
		cfg.addProperty("appVersion", fileUploadResult.appVersion);
		cfg.addProperty("tempFileId", fileUploadResult.tempFileId);
		cfg.addProperty("override", fileUploadResult.isOverride);
		
		// add message
		if (fileUploadResult.url != null ){
			String message = String.format(VERSION_UPLOADED_SUCCESSFULLY, fileUploadResult.appVersion);
			BaseController.MessageHelper.addMessages(cfg, null, message);
		}
		return cfg;
	}
}
