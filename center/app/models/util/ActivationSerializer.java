/*
 * Builds a JSON object describing an activation's state through a static method, called directly
 * rather than through a Gson registration.
 */
package models.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import models.ActivationStatus;

/**
 * Renders {@link ActivationStatus}
 */
public class ActivationSerializer{
	public static JsonElement serialize(ActivationStatus activationStatus){
		JsonObject r = new JsonObject();
		r.addProperty("id", activationStatus.getId());
		r.addProperty("log", activationStatus.getLog());
		r.addProperty("paused", activationStatus.isPaused());
		r.addProperty("canceled", activationStatus.isCanceled());
		// "finished" is derived rather than stored: it is true exactly when a finish value has
		// been set, so a null finish reports false.
		r.addProperty("finished", activationStatus.getFinish() != null);
		r.addProperty("warnings", activationStatus.hasWarnings());
		r.addProperty("errors", activationStatus.hasErrors());
		return r;
	}
}
