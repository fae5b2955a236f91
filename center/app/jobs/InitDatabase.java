/*
 * Runs once at application start to seed and settle persistent state: it creates privileges when
 * none exist, resets agent properties when they are missing, and marks every server disconnected.
 * In dev mode, or when either no-setup system property is set, it creates a default user if there
 * are no users. In those same modes it applies a built-in registration key if none is registered,
 * except when the plain no-setup property is present. Last, if a system property names a user,
 * that user gets a new random password. Privileges are seeded first because both default-user
 * paths grant every privilege found in the database.
 */
package jobs;

import controllers.Setup;

import javax.persistence.NoResultException;

import models.AgentProperties;
import models.Privilege;
import models.Server;
import models.User;

import play.Logger;
import play.Play;
import play.jobs.Job;
import play.jobs.OnApplicationStart;

import util.RandomString;

/**
 * Initializes the database.
 */
@OnApplicationStart
public class InitDatabase extends Job {

  private static final String PLAY_CONF_DEFAULT_USERNAME = "default.username";
  private static final String PROP_NAME_USERNAME = "username";
  private static final String PROP_NAME_PASSWORD = "password";
  private static final String PROP_NAME_RESET_PASSWORD_FOR_USERNAME = "reset-password-for-username";
  private static final String PLAY_CONF_DEFAULT_PASSWORD = "default.password";

  @Override
  public void doJob() throws Exception {
    // Init privileges if none exist yet.
    if (Privilege.count() == 0) {
      Privilege.initAllPrivileges();
    }
    // Initializes the agent configuration if missing
    if (AgentProperties.get() == null) {
      AgentProperties.reset();
    }
    // Agents are always disconnected at app start.
    Server.setAllDisconnected();

    // True whenever the property is present, whatever its value.
    final boolean noSetup = System.getProperty("nosetup") != null;

    // Boolean.getBoolean is true only when the property equals "true", ignoring case, so
    // -Dliverebel.nosetup=yes does not enter this branch outside dev mode, while -Dnosetup=yes
    // does.
    if (Play.Mode.DEV.equals(Play.mode) || Boolean.getBoolean("liverebel.nosetup") || noSetup) {
      if (User.count() == 0) {
        // When both dev mode and nosetup apply, the no-setup path wins, so the user gets a
        // supplied or random password instead of the configured one.
        if (noSetup) {
          createDefaultUserForNoSetup();
        } else {
          createDefaultUserForDev();
        }
      }
      // With nosetup present, no registration is applied, even in dev mode.
      if (Setup.getRegistrationInformation() == null && !noSetup) {
        applyDefaultRegistration();
      }
    }

    String resetPasswordForUsername = System.getProperty(PROP_NAME_RESET_PASSWORD_FOR_USERNAME);
    if (resetPasswordForUsername != null) {
      resetPasswordForUsername(resetPasswordForUsername);
    }
  }

  private void resetPasswordForUsername(String username) {
    // A fresh password is generated before the lookup, so an unknown username just discards it.
    String password = generateRandomPassword();
    try {
      // The catch below relies on an unknown username surfacing as NoResultException.
      User user = User.findByUsername(username);
      user.setPassword(password);
      user.save();
      // The new plain password goes to standard output, not the application log.
      System.out.printf("User password reset (username: '%s', password: '%s')\n", username, password);
    } catch (NoResultException e) {
      System.out.printf("Could not reset password, no such user (username: '%s')\n", username);
    }
  }

  private void createDefaultUserForDev() {
    // Create default user for dev if no user is present.
    String username = System.getProperty(PROP_NAME_USERNAME, Play.configuration.getProperty(PLAY_CONF_DEFAULT_USERNAME));
    // The username system property overrides the configured default username, but the password
    // always comes from configuration.
    String password = Play.configuration.getProperty(PLAY_CONF_DEFAULT_PASSWORD);
    User user = new User(username, password);
    // The dev user gets a generated auth token, like the no-setup user.
    user.generateAuthToken();
    // The user is saved before the privileges are added in the loop below.
    user.save();
    for (Privilege privilege : Privilege.<Privilege>findAll()) {
      user.addPrivilege(privilege);
    }
    Logger.info("Default user created (username: %s password: %s).", username, password);
  }

  private void createDefaultUserForNoSetup() {
    // Creates the default user when the normal Setup is skipped.
    String username = System.getProperty(PROP_NAME_USERNAME, Play.configuration.getProperty(PLAY_CONF_DEFAULT_USERNAME));
    String password = System.getProperty(PROP_NAME_PASSWORD);
    // Recorded before the password is replaced, because it later decides whether the password may
    // be printed.
    final boolean userDidNotSupplyPassword = password == null;
    if (userDidNotSupplyPassword) {
      // then generate random password...
      password = generateRandomPassword();
    }
    User user = new User(username, password);
    user.generateAuthToken();
    user.save();
    for (Privilege privilege : Privilege.<Privilege>findAll()) {
      user.addPrivilege(privilege);
    }
    if(userDidNotSupplyPassword) {
      System.out.printf("Default user created (username: '%s', password: '%s', auth-token: '%s')\n", user.username, password, user.authToken);
    } else {
      // A password supplied by the user is never echoed, only the username and token.
      System.out.printf("Default user created (username: '%s', auth-token: '%s')\n", user.username, user.authToken);
    }
  }

  private static String generateRandomPassword() {
    // Each call gives an independent eight-character string.
    return RandomString.generate(8);
  }

  private void applyDefaultRegistration() {
    String regInfo =
        "rO0ABXNyAChjb20uemVyb3R1cm5hcm91bmQubGljZW5zaW5nLlVzZXJMaWNlbnNl\r\n" +
        "AAAAAAAAAAECAANMAAdkYXRhTWFwdAAPTGphdmEvdXRpbC9NYXA7WwAHbGljZW5z\r\n" +
        "ZXQAAltCWwAJc2lnbmF0dXJlcQB+AAJ4cHB1cgACW0Ks8xf4BghU4AIAAHhwAAAB\r\n" +
        "k6ztAAVzcgARamF2YS51dGlsLkhhc2hNYXAFB9rBwxZg0QMAAkYACmxvYWRGYWN0\r\n" +
        "b3JJAAl0aHJlc2hvbGR4cD9AAAAAAAAMdwgAAAAQAAAACnQABE5hbWV0AAdaVCBU\r\n" +
        "ZXN0dAADdWlkdAAkYTMzZGU3NWQtMzQwNi00OGMxLWFkZGQtYzU3MzA5ZDM3OGE2\r\n" +
        "dAALR2VuZXJhdGVkT25zcgAOamF2YS51dGlsLkRhdGVoaoEBS1l0GQMAAHhwdwgA\r\n" +
        "AAEylijHUHh0AAVTZWF0c3QAATV0AAVFbWFpbHQAGnN1cHBvcnRAemVyb3R1cm5h\r\n" +
        "cm91bmQuY29tdAAHUHJvZHVjdHQAFkxpdmVSZWJlbENvbW1hbmRDZW50ZXJ0AAts\r\n" +
        "aW1pdGVkRnJvbXNxAH4AB3cIAAABMpYox1B4dAAEVHlwZXQACmV2YWx1YXRpb250\r\n" +
        "AAxPcmdhbml6YXRpb250ABJaZXJvVHVybmFyb3VuZCBPw5x0AAxsaW1pdGVkVW50\r\n" +
        "aWxzcQB+AAd3CAAAATnt2fNQeHh1cQB+AAQAAACASA0+1gjnbSRlYq2FrP/KhBEH\r\n" +
        "51oRf5x9ri6VLc3T1qMjhrRZge62DJCsXM0PjXP+mcgm5WmQsaWEpvJzHhDxVtwS\r\n" +
        "n2aYoaUxuAB0TWEknUFSLdIOg8/XuJvzAkcLC4BZaN/u0cb8LyqRjvyD1HkTUa41\r\n" +
        "fPbZFk4kWUwIYM8qI78=";
    // Any registration failure is logged and swallowed, so application start continues
    // unregistered.
    try {
      Setup.registerKey(regInfo);
      Logger.info("Registered the product to %s", Setup.getRegistrationInformation());
    } catch (Exception e) {
      Logger.error(e, "Failed to register the product.");      
    }
  }

}
