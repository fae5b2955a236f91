package controllers;

import java.lang.reflect.InvocationTargetException;

import controllers.util.Check;
import controllers.util.RememberMeCookie;

import play.Logger;
import play.Play;
import play.data.validation.Required;
import play.i18n.Messages;
import play.mvc.Before;
import play.mvc.Controller;
import play.mvc.Http;
import play.utils.Java;

/**
 * Logs users in and out and guards the controllers that are @With(Secure.class): a request needs
 * a session user, which a login, a remember-me cookie or an auth token (sent as the user of a Basic
 * authorization header) gives, and the user must hold each permission that @Check names on the
 * controller and on the action.
 */
public class Secure extends Controller {

    private static final String REMEMBER_ME = "rememberme";

    @Before(unless = { "login", "authenticate", "logout" })
    static void checkAccess() throws Throwable {
        if (!session.contains("username")) {
            String username = fromAuthToken();
            if (username == null) {
                username = fromRememberMe();
            }
            if (username == null) {
                flash.put("url", "GET".equals(request.method) ? request.url : Play.ctxPath + "/");
                login();
            }
            session.put("username", username);
        }
        check(getControllerInheritedAnnotation(Check.class));
        check(getActionAnnotation(Check.class));
    }

    private static String fromAuthToken() throws Throwable {
        if (request.user == null) {
            return null;
        }
        String username = (String) Security.invoke("authenticateByToken", request.user);
        if (username == null) {
            Logger.debug("Unknown auth token given.");
            unauthorized("LiveRebel");
        }
        return username;
    }

    private static String fromRememberMe() {
        Http.Cookie remember = request.cookies.get(REMEMBER_ME);
        if (remember == null) {
            return null;
        }
        try {
            RememberMeCookie cookie = RememberMeCookie.parse(remember.value);
            return cookie.valid() ? cookie.username : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static void check(Check check) throws Throwable {
        if (check != null && !(Boolean) Security.invoke("check", check.value().name())) {
            Security.invoke("onCheckFailed", check.value().name());
        }
    }

    public static void login() {
        flash.keep("url");
        render();
    }

    public static void authenticate(@Required String username, String password, boolean remember) throws Throwable {
        if (validation.hasErrors() || !(Boolean) Security.invoke("authenticate", username, password)) {
            flash.keep("url");
            flash.error(Messages.get("secure.error"));
            params.flash();
            login();
        }
        session.put("username", username);
        if (remember) {
            response.setCookie(REMEMBER_ME, RememberMeCookie.newInstance(username, password).toString(), "30d");
        }
        String url = flash.get("url");
        redirect(url == null ? Play.ctxPath + "/" : url);
    }

    public static void logout() {
        invalidate();
        flash.success(Messages.get("secure.logout"));
        login();
    }

    /**
     * Ends the session and forgets the remember-me cookie.
     */
    static void invalidate() {
        session.clear();
        response.removeCookie(REMEMBER_ME);
    }

    /**
     * The rules behind Secure; the application's subclass (LRSecurity) overrides these statics and
     * invoke calls the subclass's version when it has one.
     */
    public static class Security extends Controller {

        static boolean authenticate(String username, String password) {
            return false;
        }

        static String authenticateByToken(String authToken) {
            return null;
        }

        static boolean check(String permission) {
            return false;
        }

        static String connected() {
            return session == null ? null : session.get("username");
        }

        static void onCheckFailed(String permission) {
            forbidden("Permission " + permission + " is required.");
        }

        static Object invoke(String method, Object... args) throws Throwable {
            try {
                return Java.invokeChildOrStatic(Security.class, method, args);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        }
    }
}
