/*
 * Turns an Application into JSON that lists its versions three ways (plain ids, ids with their add
 * time, and the active ids), the version deployed on each server, and every resolved URL across
 * its local installs. The Gson entry point and the static method share one implementation, so
 * callers without a Gson context get identical output.
 */
package models.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import models.Application;
import models.ApplicationUrl;
import models.Deployment;
import models.LocalApplication;
import models.Version;

public class ApplicationJsonSerializer implements JsonSerializer<Application>{

	@Override
	public JsonElement serialize(Application webApp, Type webApplicationType, JsonSerializationContext context) {
		return serialize(webApp);
	}
	public static JsonElement serialize(Application webApp){
		// A new formatter is built on every call because SimpleDateFormat keeps mutable state; the
		// quoted T appears literally and the trailing z appends a time zone name.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz");
		
		JsonObject r = new JsonObject();
		r.addProperty("webAppId", webApp.id);
		
		
		JsonArray versions = new JsonArray();
		for (Version v : webApp.versions){
			versions.add(new JsonPrimitive(v.versionId));
		}
		r.add("versions", versions);
		
		JsonArray detailedVersions = new JsonArray();
		for (Version v : webApp.versions){
			JsonObject version = new JsonObject();
			version.addProperty("versionId", v.versionId);
			// Versions without an added time still get an entry, only without addedOn, so
			// "versions" and "detailed-versions" keep the same length and order.
			if (v.added != null){
				version.addProperty("addedOn", df.format(v.added));
			}
			detailedVersions.add(version);
		}
		r.add("detailed-versions", detailedVersions);
		
		JsonArray activeVersions = new JsonArray();
		for (Version v : webApp.getActiveVersions()){
			activeVersions.add(new JsonPrimitive(v.versionId));
		}
		r.add("activeVersions", activeVersions);
		
		JsonArray ids = new JsonArray();
		// Each active deployment becomes one object pairing the id of its local install's server
		// with the deployed version id.
		for (Deployment deployment : webApp.getActiveDeployments()){
			JsonObject e = new JsonObject();
			e.addProperty("server", deployment.local.server.id);
			e.addProperty("version", deployment.version.versionId);
			ids.add(e);
		}
		
		r.add("activeVersionPerServer", ids);
		
		JsonArray urls = new JsonArray();
		// URLs from all local installs are flattened into one array, with no record of which
		// install or server each came from.
		for (LocalApplication local : webApp.locals){
			for (ApplicationUrl appUrl : local.urls){
				urls.add(new JsonPrimitive(appUrl.getResolvedUrl()));
			}
		}
		
		
		r.add("urls", urls);
		return r;
	}


}
