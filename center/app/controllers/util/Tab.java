package controllers.util;

/**
 * The main menu tabs; a controller names its tab with At.
 */
public enum Tab {
    APPLICATIONS, SERVERS, EVENTS, CONFIGURATION, HELP
}
