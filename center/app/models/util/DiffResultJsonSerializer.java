/*
 * Converts a whole diff result to JSON holding its highest level, a compatibility verdict and the
 * item list. Items are selected by the minimum level given at construction and handed back to the
 * Gson context, so a registered item serializer renders each one.
 */
package models.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.talnolio.liverebel.diff.result.DiffItem;
import com.talnolio.liverebel.diff.result.DiffResult;
import com.talnolio.liverebel.diff.result.Level;
import com.talnolio.liverebel.diff.result.impl.DiffResultImpl;

import java.lang.reflect.Type;

/**
 * Converts a {@link DiffResultImpl} to JSON.
 *
 * @see DiffItemJsonSerializer
 */
public final class DiffResultJsonSerializer implements JsonSerializer<DiffResultImpl>{
	
	/**
	 * Level passed to getItems to choose which items appear in the output; fixed for the life of
	 * this serializer.
	 */
	private Level minLevel;
	
	public DiffResultJsonSerializer(Level minLevel){
		this.minLevel = minLevel;
	}
	
	@Override
	public JsonElement serialize(DiffResultImpl diffResult, Type diffResultType, JsonSerializationContext context) {
		return doSerialize(diffResult, diffResultType, context);
	}

	private JsonElement doSerialize(DiffResult diffResult, Type diffResultType, JsonSerializationContext context){
		JsonArray children = new JsonArray();
		
		// 1. Children
		for (DiffItem diffItem : diffResult.getItems(minLevel)){
			// context.serialize dispatches on the item's runtime class, so the Gson instance needs
			// a serializer registered for it, such as DiffItemJsonSerializer for DiffItemImpl.
			children.add(context.serialize(diffItem));
		}
		
		String level = "No changes";
		if (diffResult.isErrors()) {
			level = "Incompatible";
		} else if (diffResult.isWarnings()) {
			level = "Partially compatible";
		} else if (diffResult.isChanges()) {
			level = "Compatible";
		}
		
		JsonObject r = new JsonObject();
		r.addProperty("maxLevel", diffResult.getMaxLevel().toString());
		// The verdict string comes from Level.getCompatibility applied to the whole result.
		r.addProperty("result", Level.getCompatibility(diffResult));
		r.add("items", children);
		return r;
	}

}
