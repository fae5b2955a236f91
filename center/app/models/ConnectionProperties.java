package models;

/**
 * The host and port that agents use to reach this Command Center, stored as StoredProperty rows.
 */
public class ConnectionProperties {

    /**
     * Who set the host: the HostFinder, which detects it again on every start, or a user.
     */
    public enum HostInitializer {
        HOST_FINDER, USER
    }

    private static final String HOST = "ConnectionProperties.host";
    private static final String HOST_INITIALIZER = "ConnectionProperties.hostInitializer";
    private static final String PORT = "ConnectionProperties.port";

    public static String getHost() {
        return StoredProperty.getProperty(HOST);
    }

    public static void setHost(String host, HostInitializer hostInitializer) {
        StoredProperty.setProperty(HOST, host);
        StoredProperty.setProperty(HOST_INITIALIZER, hostInitializer == null ? null : hostInitializer.name());
    }

    /**
     * Null when the host was never set.
     */
    public static HostInitializer getHostInitializer() {
        String value = StoredProperty.getProperty(HOST_INITIALIZER);
        return value == null ? null : HostInitializer.valueOf(value);
    }

    /**
     * Null when no port is stored.
     */
    public static Integer getPort() {
        String value = StoredProperty.getProperty(PORT);
        return value == null ? null : Integer.valueOf(value);
    }

    public static void setPort(int port) {
        StoredProperty.setProperty(PORT, String.valueOf(port));
    }
}
