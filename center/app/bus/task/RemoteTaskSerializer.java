package bus.task;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Array;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public final class RemoteTaskSerializer implements JsonSerializer<RemoteTask> {

    @Override
    public JsonElement serialize(RemoteTask task, Type type, JsonSerializationContext ctx) {
        return serialize(task);
    }

    /**
     * Builds a flat object: taskId and command, then each params entry as a top-level property.
     * args and agentId are not written, and a params key named taskId or command replaces that
     * property.
     */
    public static JsonElement serialize(RemoteTask task) {
        JsonObject result = new JsonObject();

        result.addProperty("taskId", task.id);
        result.addProperty("command", task.command);

        for (Map.Entry<String, Object> entry : task.params.entrySet()) {
            String key = entry.getKey();

            result.add(key, convert(entry.getValue()));
        }

        return result;
    }

    /**
     * Converts by runtime type; the first matching check wins, and unknown types fall back to
     * toString.
     */
    private static JsonElement convert(Object value) {
        if (value == null) {
            return new JsonNull();
        }

        if (value instanceof String) {
            return new JsonPrimitive((String) value);
        }

        if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        }

        if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        }

        if (value instanceof Character) {
            return new JsonPrimitive((Character) value);
        }

        if (value instanceof InetAddress) {
            InetAddress iaddr = (InetAddress) value;
            JsonObject result = new JsonObject();
            // getHostName may do a reverse DNS lookup, so this can block.
            result.add("host", convert(iaddr.getHostName()));
            if (iaddr != null) {
                 result.add("ip", convert(iaddr.getHostAddress()));
            }
            return result;
        }

        // A resolved address on port 8080 gives {host, ip, port: 8080}; an unresolved one has no
        // ip because getAddress returns null.
        if (value instanceof InetSocketAddress) {
            InetSocketAddress addr = (InetSocketAddress) value;
            JsonObject result = new JsonObject();
            result.add("host", convert(addr.getHostName()));
            InetAddress iaddr = addr.getAddress();
            if (iaddr != null) {
                 result.add("ip", convert(iaddr.getHostAddress()));
            }
            result.add("port", convert(addr.getPort()));
            return result;
        }
        
        // Written as {source, target}, each converted recursively.
        if (value instanceof LrRoute) {
            LrRoute route = (LrRoute) value;
            JsonObject result = new JsonObject();
            result.add("source", convert(route.getSource()));
            result.add("target", convert(route.getTarget()));
            return result;
        }
        
        if (value instanceof Collection) {
            return convertCollection((Collection) value);
        }

        // Checked after Collection, so lists and sets are handled above and only arrays arrive
        // here.
        Class c = value.getClass();
        if (c.isArray()) {
            return convertArray(value);
        }

        // All other classes will be converted via their String interpretation of their toString() method.
        return new JsonPrimitive(value.toString());
    }

    private static JsonElement convertArray(Object value) {
        JsonArray jsonArray = new JsonArray();

        // Elements are converted one by one, so nested arrays and collections nest in the JSON.
        int length = Array.getLength(value);
        for (int i=0; i < length; i++) {
             jsonArray.add(convert(Array.get(value, i)));
        }

        return jsonArray;
    }

    @SuppressWarnings("unchecked")
    private static JsonElement convertCollection(Collection value) {
        // Keeps the collection's iteration order in the JSON array.
        JsonArray jsonArray = new JsonArray();

        Iterator it = value.iterator();
        while (it.hasNext()) {
            jsonArray.add(convert(it.next()));
        }

        return jsonArray;
    }

}
