package com.talnolio.liverebel;

import static com.talnolio.liverebel.Archives.location;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The Command Center's login, users and profile, and the permission rules of Secure/@Check. */
public class CenterUsersIT {

  private static Center center;
  private static Center admin;

  @BeforeClass
  public static void startCenter() throws Exception {
    center = Center.start("users");
    admin = login(Center.USERNAME, Center.PASSWORD);
  }

  @AfterClass
  public static void stopCenter() throws Exception {
    if (center != null) {
      center.stop();
    }
  }

  private static Center login(String username, String password) throws Exception {
    Center session = center.newSession();
    HttpResponse<String> response = session.post("/login", "username", username, "password", password);
    assertEquals(302, response.statusCode());
    assertFalse("login of " + username + " refused", location(response).endsWith("/login"));
    return session;
  }

  private static void createUser(String username, String password, String... permissions) throws Exception {
    HttpResponse<String> created = admin.post("/users/saveNew", "username", username, "password", password,
        "passwordRetry", password);
    assertTrue(location(created).endsWith("/users/index"));
    String[] form = new String[2 + 2 * permissions.length];
    form[0] = "username";
    form[1] = username;
    for (int i = 0; i < permissions.length; i++) {
      form[2 + 2 * i] = "permissions";
      form[3 + 2 * i] = permissions[i];
    }
    admin.post("/users/update", form);
  }

  private static String authToken(Center session, String path) throws Exception {
    Matcher m = Pattern.compile("id=\"authToken\">([^<]+)<").matcher(session.get(path).body());
    assertTrue(m.find());
    return m.group(1);
  }

  @Test
  public void logInAndOut() throws Exception {
    Center browser = center.newSession();
    HttpResponse<String> guarded = browser.get("/users/index");
    assertEquals(302, guarded.statusCode());
    assertTrue(location(guarded).endsWith("/login"));

    HttpResponse<String> wrong = browser.post("/login", "username", Center.USERNAME, "password", "wrong");
    assertTrue(location(wrong).endsWith("/login"));
    assertTrue(browser.get("/login").body().contains("Unknown user name or wrong password."));

    HttpResponse<String> right = browser.post("/login", "username", Center.USERNAME, "password", Center.PASSWORD);
    assertTrue("back to the page asked for", location(right).endsWith("/users/index"));
    assertEquals(200, browser.get("/users/index").statusCode());

    assertTrue(location(browser.get("/logout")).endsWith("/login"));
    assertEquals(302, browser.get("/users/index").statusCode());
  }

  @Test
  public void usersAreCreatedGivenPermissionsAndDeleted() throws Exception {
    createUser("carol", "pass1", "DEPLOY");
    assertTrue(admin.get("/users/index").body().contains("carol"));
    admin.post("/users/saveNew", "username", "carol", "password", "other1", "passwordRetry", "other1");
    assertTrue(admin.get("/users/index").body().contains("User name carol is already taken."));
    admin.post("/users/saveNew", "username", "dan", "password", "pass1", "passwordRetry", "pass2");
    String refused = admin.get("/users/index").body();
    assertTrue(refused.contains("The passwords do not match."));
    assertFalse(refused.contains("users/view?username=dan"));

    String view = admin.get("/users/view?username=carol").body();
    assertTrue(view.contains("(DEPLOY)"));
    assertFalse(view.contains("(MANAGE_USERS)"));

    admin.post("/users/updatePassword", "username", "carol", "passwordNew", "pass2", "passwordRetry", "pass2");
    login("carol", "pass2");
    admin.post("/users/update", "username", "carol", "permissions", "DEPLOY", "changePassword", "true", "password", "pass2",
        "passwordNew", "pass2", "passwordRetry", "pass2");
    String unchanged = admin.get("/users/view?username=carol").body();
    assertTrue(unchanged, unchanged.contains("The new password must differ from the current one."));
    assertFalse(unchanged.contains("Password successfully changed"));

    assertTrue(location(admin.post("/users/delete?username=carol")).endsWith("/users/index"));
    assertFalse(admin.get("/users/index").body().contains("users/view?username=carol"));
    HttpResponse<String> gone = center.newSession().post("/login", "username", "carol", "password", "pass2");
    assertTrue(location(gone).endsWith("/login"));

    admin.post("/users/delete?username=" + Center.USERNAME);
    assertTrue(admin.get("/users/index").body().contains("You cannot remove your own user account"));
  }

  @Test
  public void permissionsOfClassAndActionAreChecked() throws Exception {
    createUser("erin", "pass1", "DEPLOY");
    Center erin = login("erin", "pass1");
    assertEquals("class @Check", 403, erin.get("/users/index").statusCode());
    assertEquals("action @Check", 403, erin.post("/applications/deleteUndeployed").statusCode());
    assertEquals("starting a server", 403, erin.post("/servers/start?serverId=none").statusCode());
    assertEquals("other user's token", 403, erin.post("/profile/generateAuthToken?userName=admin").statusCode());

    admin.post("/users/update", "username", "erin", "permissions", "DEPLOY", "permissions", "REMOVE_APPLICATION");
    assertEquals("granted at once", 302, erin.post("/applications/deleteUndeployed").statusCode());

    admin.post("/users/update", "username", Center.USERNAME, "permissions", "DEPLOY");
    assertTrue(admin.get("/users/view?username=" + Center.USERNAME).body().contains("(MANAGE_USERS)"));
  }

  @Test
  public void profileRenewsTheAuthTokenAndChangesThePassword() throws Exception {
    createUser("frank", "pass1");
    Center frank = login("frank", "pass1");
    String token = authToken(frank, "/profile/index");
    frank.post("/profile/generateAuthToken");
    String renewed = authToken(frank, "/profile/index");
    assertNotEquals(token, renewed);

    assertEquals(200, withToken(renewed).statusCode());
    assertEquals(401, withToken(token).statusCode());

    frank.post("/profile/savePassword", "password", "wrong1", "passwordNew", "pass2", "passwordRetry", "pass2");
    assertTrue(frank.get("/profile/index").body().contains("Current password was wrong."));
    frank.post("/profile/savePassword", "password", "pass1", "passwordNew", "pass1", "passwordRetry", "pass1");
    assertTrue(frank.get("/profile/index").body().contains("The new password must differ from the current one."));
    frank.post("/profile/savePassword", "password", "pass1", "passwordNew", "pass2", "passwordRetry", "pass2");
    login("frank", "pass2");
  }

  private static HttpResponse<String> withToken(String token) throws Exception {
    String basic = "Basic " + Base64.getEncoder().encodeToString((token + ":").getBytes("UTF-8"));
    return center.newSession().send(HttpRequest.newBuilder(URI.create(center.url("/profile/index"))), "Authorization", basic);
  }

  @Test
  public void rememberMeCookieLogsInUntilThePasswordChanges() throws Exception {
    createUser("gina", "pass1");
    HttpResponse<String> remembered = center.newSession().post("/login", "username", "gina", "password", "pass1",
        "remember", "true");
    String cookie = remembered.headers().allValues("Set-Cookie").stream().filter(c -> c.startsWith("rememberme="))
        .findFirst().get().split(";")[0];
    assertEquals(200, withCookie(cookie).statusCode());

    admin.post("/users/updatePassword", "username", "gina", "passwordNew", "pass2", "passwordRetry", "pass2");
    assertEquals(302, withCookie(cookie).statusCode());
  }

  private static HttpResponse<String> withCookie(String cookie) throws Exception {
    return center.newSession().send(HttpRequest.newBuilder(URI.create(center.url("/profile/index"))), "Cookie", cookie);
  }
}
