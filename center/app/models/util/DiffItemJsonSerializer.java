/*
 * Converts a diff item tree to nested JSON. Each item gets its level, path, element and direction
 * when present, then its events and its child items, serialized recursively by the same overloaded
 * method. Children are handled directly rather than through the Gson context, so the whole subtree
 * comes out in one pass and the type and context arguments are only passed along.
 */
package models.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.talnolio.liverebel.diff.result.DiffItem;
import com.talnolio.liverebel.diff.result.Event;
import com.talnolio.liverebel.diff.result.impl.DiffItemImpl;

import java.lang.reflect.Type;

/**
 * Converts a {@link DiffItemImpl} to JSON.
 *
 * @see DiffResultJsonSerializer
 */
public final class DiffItemJsonSerializer implements JsonSerializer<DiffItemImpl>{
	
	@Override
	public JsonElement serialize(DiffItemImpl diff, Type diffResultType, JsonSerializationContext context) {
		return doSerialize(diff, diffResultType, context);
	}
	
	/**
	 * Handles both main DiffItem elements and child elements.
	 */
	private JsonElement doSerialize(DiffItem diff, Type diffResultType, JsonSerializationContext context){
		JsonObject r = new JsonObject();
		if (diff.getMaxLevel() != null){
			r.addProperty("level", diff.getMaxLevel().toString());
		}
		r.addProperty("path", diff.getPath());
		if (diff.getElement() != null){
			r.addProperty("element", diff.getElement().toString());
		}
		if (diff.getDirection() != null){
			r.addProperty("direction", diff.getDirection().toString());
		}
		
		if (diff.getEvents() != null){
			JsonArray events = new JsonArray();
			// The array is attached before it is filled; because it is added by reference, the
			// entries appended afterwards still appear in the output.
			r.add("events", events);
			for (Event diffEvent : diff.getEvents()){
				events.add(doSerialize(diffEvent, diffResultType, context));
			}
		}
		
		if (diff.getChildren() != null){
			JsonArray children = new JsonArray();
			r.add("children", children);
			for (DiffItem diff2 : diff.getChildren()){
				children.add(doSerialize(diff2, diffResultType, context));
			}
		}
		return r;
	}
	
	/**
	 * Serializes a single diff event; the effect, if any, is wrapped in parentheses.
	 */
	private JsonElement doSerialize(Event diffEvent, Type diffResultType, JsonSerializationContext context){
		JsonObject r = new JsonObject();
		r.addProperty("description", diffEvent.getDescription());
		r.addProperty("level", diffEvent.getLevel().toString());
		
		String id = diffEvent.getEffect();
		if (id != null){
			// The effect is stored pre-formatted, so effect X becomes " (X)" with a leading space,
			// ready to append directly after the description.
			r.addProperty("effect", " (" + id + ")");
		}
		
		return r;
	}

}
