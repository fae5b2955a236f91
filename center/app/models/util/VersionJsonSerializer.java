/*
 * Renders a version as a two-property JSON object pairing its own version id with the id of the
 * application it belongs to.
 */
package models.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import models.Version;

/**
 * Renders a {@link Version} to JSON.
 * 
 * <pre>
 * {
 *  "webAppId": "amsterdam",
 *  "version": "1.0",
 *  ...
 * }
 * </pre>
 */
public final class VersionJsonSerializer implements JsonSerializer<Version>{

	@Override
	public JsonElement serialize(Version version, Type versionType, JsonSerializationContext context) {
		JsonObject r = new JsonObject();
		// Reads the owning application through the version's application field, so that field must
		// be set before serialization.
		r.addProperty("webAppId", version.application.id);
		r.addProperty("version", version.versionId);
		return r;
	}

}
