/*
 * Resolves the current user name: a value set on this thread wins, then the username in the
 * current Play session, otherwise null.
 */
package controllers.util;

import play.mvc.Scope;

public class CurrentUser {
  
  private static final ThreadLocal<String> threadLocal = new ThreadLocal<String>();

  private CurrentUser() {
    // utility
  }

  public static String get() {
    String result = threadLocal.get();
    if (result == null) {
      Scope.Session session = Scope.Session.current();
      if (session != null) {
        result = session.get("username");
      }
    }
    return result;
  }
  
  /**
   * The value stays on this thread until replaced; setting null falls back to the session again.
   */
  public static void set(String user) {
    threadLocal.set(user);
  }

}
