/*
 * Renders a server's id, name, refresh value and two connection flags, one for the server and one
 * for its daemon, as a flat JSON object.
 */
package models.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import models.Server;

/**
 * Renders {@link Server} to JSON.
 * Does NOT render information about applications on the server.
 */
public class ServerJsonSerializer implements JsonSerializer<Server>{

	@Override
	public JsonElement serialize(Server server, Type serverType, JsonSerializationContext context) {
		JsonObject r = new JsonObject();
		r.addProperty("id", server.id);
		// Both connection flags come from method calls made at serialization time, while the other
		// values are read straight from fields.
		r.addProperty("connected", server.isConnected());
		r.addProperty("daemonConnected", server.isDaemonConnected());
		r.addProperty("refreshed", server.refreshed);
		r.addProperty("name", server.name);
		return r;
	}
	
}
