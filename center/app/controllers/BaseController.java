/*
 * Base for Play controllers that sends user messages either to the flash scope or into JSON
 * responses, depending on the request format. MessageHelper collects success and error texts
 * during an action. For HTML requests, flashMessages puts them in the flash; for JSON requests it
 * throws a Conflict when there are errors. The static addMessages helpers merge texts into a
 * "messages" object of a JSON body. A @Before hook sets the active tab and copies success or error
 * request parameters into the flash before each action.
 */
package controllers;

import com.google.gson.JsonObject;
import com.google.gson.JsonSerializer;

import controllers.util.At;
import controllers.util.LRRenderJson;

import java.util.ArrayList;
import java.util.List;

import models.util.Conflict;

import org.apache.commons.lang.StringUtils;

import play.Play;
import play.i18n.Messages;
import play.mvc.Before;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Scope;

public abstract class BaseController extends Controller {

  /**
   * True only when Play resolved the current request format to json.
   */
  protected static boolean isJsonRequest() {
    return Http.Request.current().format.equals("json");
  }

  protected static void renderJSON(Object o, JsonSerializer<?>... adapters) {
    // Ends the action by throwing LRRenderJson, which carries the object and any custom
    // serializers.
    throw new LRRenderJson(o, adapters);
  }

  public static class MessageHelper {

    private List<String> successMessages = new ArrayList<String>(5);
    private List<String> errorMessages = new ArrayList<String>(3);

    public void addSuccessMessage(String message, Object... args) {
      // The message is a String.format pattern, so a literal percent sign must be written as %%.
      successMessages.add(String.format(message, args));
    }

    public void addErrorMessage(String message, Object... args) {
      errorMessages.add(String.format(message, args));
    }

    public void addErrorMessageTr(String message, Object... args) {
      // Treats the message as an i18n key and formats its arguments through the message bundle.
      errorMessages.add(Messages.get(message, args));
    }

    public MessageHelper flashMessages() {
      if (!BaseController.isJsonRequest()) {
        if (!successMessages.isEmpty()) {
          Scope.Flash.current().success(StringUtils.join(successMessages, "<br/>"));
        }
        if (!errorMessages.isEmpty()) {
          Scope.Flash.current().error(StringUtils.join(errorMessages, "<br/>"));
        }
      } else {
        // For JSON requests, errors abort with a Conflict instead of reaching the flash.
        throwIfErrors();
      }
      return this;
    }

    public void throwIfErrors() {
      // Newlines for JSON, "<br/>" for HTML, so joined texts suit the client.
      String separator = getMessageSeparator();
      if (!errorMessages.isEmpty()) {
        throw new Conflict(StringUtils.join(errorMessages, separator));
      }
      // Successes reach the flash only when no error was thrown above.
      if (!successMessages.isEmpty()) {
        Scope.Flash.current().success(StringUtils.join(successMessages, separator));
      }

    }

    private String getMessageSeparator() {
      return BaseController.isJsonRequest() ? "\n" : "<br/>";
    }

    public boolean hasErrors() {
      return !errorMessages.isEmpty();
    }

    public static void addFlashMessages(JsonObject json) {
      String error = Scope.Flash.current().get("error");
      String success = Scope.Flash.current().get("success");
      addMessages(json, error, success);
    }

    public JsonObject addMessagesToJsonResponse() {
      String separator = getMessageSeparator();
      JsonObject json = new JsonObject();
      // Empty lists join to empty strings, which addMessages treats as blank and skips.
      addMessages(json, StringUtils.join(errorMessages, separator), StringUtils.join(successMessages, separator));
      return json;
    }

    public static void addMessages(JsonObject json, String error, String success) {
      boolean hasError = StringUtils.isNotBlank(error);
      boolean hasSuccess = StringUtils.isNotBlank(success);
      if (hasError || hasSuccess) {
        // Reuses an existing messages object so earlier entries survive; for example, error "x"
        // with a blank success yields {"messages":{"error":"x"}}.
        JsonObject messagesElem = json.getAsJsonObject("messages");
        if (messagesElem == null) {
          messagesElem = new JsonObject();
        }
        if (hasError) {
          messagesElem.addProperty("error", error);
        }
        if (hasSuccess) {
          messagesElem.addProperty("success", success);
        }
        json.add("messages", messagesElem);
      }
    }
  }

  public static void favicon() {
    // Keeps the current flash for the next request so a favicon fetch does not use up pending
    // messages.
    Scope.Flash.current().keep();
    renderBinary(Play.getFile("public/images/favicon.ico"));
  }

  @Before
  public static void before() {
    At at = getControllerAnnotation(At.class);

    if (at != null) {
      // The tab name is the lowercased string form of the annotation value, so a value printing as
      // USERS becomes users.
      Scope.RenderArgs.current().put("activeTab", at.value().toString().toLowerCase());
    }

    String showSuccess = Http.Request.current().params.get("success");
    if (showSuccess != null) {
      Scope.Flash.current().success(showSuccess);
    }

    String showError = Http.Request.current().params.get("error");
    if (showError != null) {
      Scope.Flash.current().error(showError);
    }
  }
}
