/*
 * Converts an AboutInfo into a flat JSON object with four properties, each read through its
 * getter, so Gson can emit it wherever this serializer is registered for that type.
 */
package models.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import models.AboutInfo;

/**
 * Renders {@link AboutInfo}
 */

public final class AboutJsonSerializer implements JsonSerializer<AboutInfo>{
	@Override
	public JsonElement serialize(AboutInfo aboutInfo, Type aboutInfoype, JsonSerializationContext context) {
		JsonObject r = new JsonObject();
		r.addProperty("name", aboutInfo.getName());
		r.addProperty("version", aboutInfo.getVersion());		
		r.addProperty("mode", aboutInfo.getMode());
		r.addProperty("startedAt", aboutInfo.getStartedAt());
		return r;
	}
}
