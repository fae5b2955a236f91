/*
 * Turns the body of a Play request into typed objects for command controllers. parseJsonRequest
 * takes JSON from the "body" parameter or, when that is absent or empty, from a JSON object built
 * out of all request parameters, and hands it to Gson with hand-written deserializers. The nested
 * deserializers read each field only when it is present and not JSON null, so omitted fields keep
 * whatever the new object's constructor set. ActivationResult's "info" goes back through the
 * deserialization context, which routes it to the ApplicationInfo deserializer registered on the
 * same Gson. Parse failures are logged with the raw body and rethrown as a Conflict.
 */
package controllers;

import bus.task.ActivationResult;
import bus.task.AgentInfo;
import bus.task.ApplicationInfo;
import bus.task.ApplicationInfo.ApplicationVersionInfo;
import bus.task.LogFileInfo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Map;

import models.util.Conflict;

import play.Logger;
import play.mvc.Controller;

/**
 * The static helpers read the current request through the request field inherited from Play's
 * Controller, so they only work while a request is being handled.
 */
public class CommandSupport extends Controller {

    /**
     * typeOfT is a reflective Type rather than a Class, so callers can ask for generic targets
     * built with a TypeToken; the result is returned as T without a runtime check.
     */
    protected static <T> T parseJsonRequest(Type typeOfT) throws IOException {
        String body = getRequestBody();
        try {
            // A new Gson is built on every call with the custom adapters, so any type registered
            // here is also used for nested occurrences inside typeOfT.
            GsonBuilder builder = new GsonBuilder();
            builder.registerTypeAdapter(AgentInfo.class, new AgentInfoDeserializer());
            builder.registerTypeAdapter(ApplicationInfo.class, new ApplicationInfoDeserializer());
            builder.registerTypeAdapter(ActivationResult.class, new ActivationResultDeserializer());
            Gson gson = builder.create();
            return gson.fromJson(body, typeOfT);
        } catch (JsonParseException e) {
            Logger.error(e, "Failed to parse request for action %s: %s", request.action, body);
            throw new Conflict("Failed to parse request.");
        }
    }

    protected static String getRequestBody() {
        String body = request.params.get("body");
        // without an explicit body parameter, build one from all request parameters
        if (body == null || body.length() == 0) {
            body = parseArgumentsAsBody();
        }
        return body;
    }

    /**
     * Each parameter name becomes a JSON key and every value stays a JSON string, whatever it
     * looks like.
     */
    private static String parseArgumentsAsBody() {
        JsonObject json = new JsonObject();
        for (Map.Entry<String, String[]> me : request.params.all().entrySet()) {
            // A single value becomes a plain property, so a=1 gives {"a":"1"}, while b given twice
            // as x and y gives {"b":["x","y"]}.
            if (me.getValue() != null && me.getValue().length == 1) {
                json.addProperty(me.getKey(), me.getValue()[0]);
            } else {
                // A value array with zero entries also lands here and produces an empty JSON
                // array.
                JsonArray arr = new JsonArray();
                for (String s : me.getValue()) {
                    arr.add(new JsonPrimitive(s));
                }
                json.add(me.getKey(), arr);
            }
        }
        return json.toString();
    }

    private static class ActivationResultDeserializer implements JsonDeserializer<ActivationResult> {

        @Override
        public ActivationResult deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Missing lists leave the collections as the constructor created them; elements are
            // appended, not replaced.
            ActivationResult result = new ActivationResult();
            JsonObject obj = json.getAsJsonObject();
            JsonElement errors = obj.get("errors");
            if (errors != null && !errors.isJsonNull()) {
                for (JsonElement element : errors.getAsJsonArray()) {
                    result.errors.add(element.getAsString());
                }
            }
            // The JSON key is "critical" while the field is criticalErrors.
            JsonElement critical = obj.get("critical");
            if (critical != null && !critical.isJsonNull()) {
                for (JsonElement element : critical.getAsJsonArray()) {
                    result.criticalErrors.add(element.getAsString());
                }
            }
            JsonElement info = obj.get("info");
            if (info != null && !info.isJsonNull()) {
                // context.deserialize passes back through the enclosing Gson, so the registered
                // ApplicationInfoDeserializer handles this value.
                result.info = context.deserialize(info, new TypeToken<ApplicationInfo>() {
                }.getType());
            }
            return result;
        }
    }

    private static class AgentInfoDeserializer implements JsonDeserializer<AgentInfo> {

        @Override
        public AgentInfo deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            AgentInfo result = new AgentInfo();
            JsonObject obj = json.getAsJsonObject();
            // Unlike the optional fields below, id is read without a presence check, so the input
            // object is expected to carry it.
            result.id = obj.get("id").getAsString();
            JsonElement version = obj.get("version");
            if (version != null && !version.isJsonNull()) {
                result.version = version.getAsString();
            }
            JsonElement name = obj.get("name");
            if (name != null && !name.isJsonNull()) {
                result.name = name.getAsString();
            }
            JsonElement jvmStarted = obj.get("jvmStarted");
            // Values from the parameter-built body arrive as strings; getAsLong parses a string
            // primitive, so "42" becomes 42L, and getAsBoolean maps "true" to true.
            if (jvmStarted != null && !jvmStarted.isJsonNull()) {
                result.jvmStarted = jvmStarted.getAsLong();
            }
            JsonElement versionOnDisk = obj.get("versionOnDisk");
            if (versionOnDisk != null && !versionOnDisk.isJsonNull()) {
                result.versionOnDisk = versionOnDisk.getAsString();
            }
            JsonElement deploySupported = obj.get("deploySupported");
            if (deploySupported != null && !deploySupported.isJsonNull()) {
                result.deploySupported = deploySupported.getAsBoolean();
            }
            return result;
        }
    }

    private static class ApplicationInfoDeserializer implements JsonDeserializer<ApplicationInfo> {

        @Override
        public ApplicationInfo deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            ApplicationInfo result = new ApplicationInfo();
            JsonObject obj = json.getAsJsonObject();
            JsonElement id = obj.get("id");
            // Every field uses the same guard: obj.get returns null when the key is missing, and
            // isJsonNull covers an explicit null, so either case leaves the default.
            if (id != null && !id.isJsonNull()) {
                result.id = id.getAsString();
            }
            JsonElement type = obj.get("type");
            if (type != null && !type.isJsonNull()) {
                result.type = type.getAsString();
            }
            JsonElement activeVersion = obj.get("activeVersion");
            if (activeVersion != null && !activeVersion.isJsonNull()) {
                result.activeVersion = activeVersion.getAsString();
            }
            JsonElement versions = obj.get("versions");
            if (versions != null && !versions.isJsonNull()) {
                // Each version entry is read by deserializeVersionInfo and stored under its own
                // id.
                for (JsonElement element : versions.getAsJsonArray()) {
                    ApplicationVersionInfo versionInfo = deserializeVersionInfo(element);
                    result.versions.put(versionInfo.id, versionInfo);
                }
            }
            JsonElement updated = obj.get("updated");
            if (updated != null && !updated.isJsonNull()) {
                result.updated = updated.getAsLong();
            }
            JsonElement running = obj.get("running");
            if (running != null && !running.isJsonNull()) {
                result.running = running.getAsBoolean();
            }
            JsonElement dirty = obj.get("dirty");
            if (dirty != null && !dirty.isJsonNull()) {
                result.dirty = dirty.getAsBoolean();
            }
            JsonElement contextPath = obj.get("contextPath");
            if (contextPath != null && !contextPath.isJsonNull()) {
                result.contextPath = contextPath.getAsString();
            }
            JsonElement urls = obj.get("urls");
            if (urls != null && !urls.isJsonNull()) {
                // Entries are added to the existing urls collection in array order.
                for (JsonElement element : urls.getAsJsonArray()) {
                    result.urls.add(element.getAsString());
                }
            }
            JsonElement undeploySupported = obj.get("undeploySupported");
            if (undeploySupported != null && !undeploySupported.isJsonNull()) {
                result.undeploySupported = undeploySupported.getAsBoolean();
            }
            JsonElement editMode = obj.get("editMode");
            if (editMode != null && !editMode.isJsonNull()) {
                result.editMode = editMode.getAsBoolean();
            }
            JsonElement localPath = obj.get("localPath");
            if (localPath != null && !localPath.isJsonNull()) {
                result.localPath = localPath.getAsString();
            }
            return result;
        }

        // a version is either a plain id string or an object with id and details
        private static ApplicationVersionInfo deserializeVersionInfo(JsonElement element) {
            // An object version without "added" or "serverDeployed" keeps those fields at their
            // defaults.
            ApplicationVersionInfo info = new ApplicationVersionInfo();
            try {
                // getAsString throws UnsupportedOperationException on a JSON object, which
                // switches to reading the object form; a string version such as "1.2" only sets
                // id.
                info.id = element.getAsString();
            } catch (UnsupportedOperationException e) {
                JsonObject version = element.getAsJsonObject();
                // In the object form id is read without a presence check, so each version object
                // must carry an id.
                info.id = version.get("id").getAsString();
                JsonElement added = version.get("added");
                if (added != null && !added.isJsonNull()) {
                    info.added = added.getAsLong();
                }
                JsonElement serverDeployed = version.get("serverDeployed");
                if (serverDeployed != null && !serverDeployed.isJsonNull()) {
                    info.serverDeployed = serverDeployed.getAsString();
                }
            }
            return info;
        }
    }

    /**
     * Reads a log-file record field by field in the same guarded style as the other deserializers.
     */
    private static class LogFileInfoDeserializer implements JsonDeserializer<LogFileInfo> {

        @Override
        public LogFileInfo deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            LogFileInfo result = new LogFileInfo();
            JsonObject obj = json.getAsJsonObject();
            // id is read unconditionally here as well; jvmStarted, started, finished and active
            // are optional and keep their defaults when missing or null.
            result.id = obj.get("id").getAsString();
            JsonElement jvmStarted = obj.get("jvmStarted");
            if (jvmStarted != null && !jvmStarted.isJsonNull()) {
                result.jvmStarted = jvmStarted.getAsLong();
            }
            JsonElement started = obj.get("started");
            if (started != null && !started.isJsonNull()) {
                result.started = started.getAsLong();
            }
            JsonElement finished = obj.get("finished");
            if (finished != null && !finished.isJsonNull()) {
                result.finished = finished.getAsLong();
            }
            JsonElement active = obj.get("active");
            if (active != null && !active.isJsonNull()) {
                result.active = active.getAsBoolean();
            }
            return result;
        }
    }
}
