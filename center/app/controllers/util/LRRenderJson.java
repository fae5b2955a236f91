/*
 * Renders an object as JSON using Gson with caller-supplied serializers, and keeps the produced
 * string so toString returns the response body.
 */
package controllers.util;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Method;
import java.lang.reflect.Type;

import play.mvc.results.RenderJson;

public class LRRenderJson extends RenderJson {

  private String json;

  public LRRenderJson(Object o, JsonSerializer<?>[] adapters) {
    this(toJson(o, adapters));
  }

  private LRRenderJson(String json) {
    super(json);
    this.json = json;
  }
  
  @Override
  public String toString() {
    return json;
  }
    
  private static String toJson(Object o, JsonSerializer<?>[] adapters) {
    GsonBuilder builder = new GsonBuilder();
    // register each serializer for the type of the first parameter of its serialize method
    for (Object adapter : adapters) {
      // Gson matches each adapter to exactly this parameter type, so subclasses of that type are
      // not covered by it.
      Type t = getMethod(adapter.getClass(), "serialize").getParameterTypes()[0]; 
      builder.registerTypeAdapter(t, adapter);
    }
    
    return builder.create().toJson(o);
  }
  
  /**
   * Bridge methods take Object, so only the non-bridge serialize carries the concrete type; the
   * method must be declared on the adapter's own class.
   */
  static Method getMethod(Class<?> clazz, String name) {
    for (Method m : clazz.getDeclaredMethods()) {
      if (m.getName().equals(name) && !m.isBridge()) return m;
    }
    return null;
  }

}
