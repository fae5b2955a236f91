package com.talnolio.liverebel.common.util;

import com.talnolio.liverebel.common.ConfigurationSPI;

public class PropertyManager {

    /**
     * Resolved once at class load and shared by every lookup.
     */
    private static final ConfigurationSPI conf = getConfiguration();


    /**
     * Precedence: the JavaRebel SDK configuration, then the daemon configuration, then plain
     * system properties. Only ClassNotFoundException moves on to the next choice.
     */
    private static ConfigurationSPI getConfiguration() {
        try {
            try {
                // Try to load JavaRebel configuration service
                Class klass = Class.forName("com.talnolio.javarebel.SDKConfigurationImpl");
                return (ConfigurationSPI) klass.newInstance();
            } catch (ClassNotFoundException e) {
                try {
                    Class klass = Class.forName("com.talnolio.liverebel.daemon.impl.Configuration");
                    return (ConfigurationSPI) klass.newInstance();
                } catch (ClassNotFoundException ez) {
                    return new ConfigurationSPI() {
                        public String getProperty(String key) {
                            return System.getProperty(key);
                        }
                    };
                }
            }
        } catch (Exception e) {
            // Any other failure, such as a failed instantiation or wrong type, aborts class
            // initialization.
            throw new RuntimeException("Could not initialize configuration;", e);
        }
    }

    /**
     * Return the value of a string property
     *
     * @param key    - the name of a property
     * @param defVal - a default value to be returned if there is no property with the 'key'
     * @return a string property
     */
    public static String getString(String key, String defVal) {
        String prop = getProperty(key);
        if (prop == null) {
            return defVal;
        } else {
            return prop;
        }
    }

    public static String getProperty(String key) {
        return conf.getProperty(key);
    }

    /**
     * Gives value of an integer property
     *
     * @param key    - the name of a property
     * @param defVal - a default value to be returned if there is no property with the 'key'
     * @return an integer property
     */
    public static int getInteger(String key, int defVal) {
        String prop = getProperty(key);
        if (prop == null) {
            return defVal;
        }
        try {
            // Not trimmed, so " 5" or "abc" yields defVal.
            return Integer.parseInt(prop);
        } catch (NumberFormatException e) {
            return defVal;
        }
    }

    /**
     * Returns a boolean value of the property associated with the given key.
     *
     * @param key The key of the property.
     * @return the boolean value of the property.
     */
    public static boolean getBoolean(final String key) {
        // Only "true" in any case counts as true. Null, "yes" and "1" give false.
        return toBoolean(getProperty(key));
    }

    public static boolean getBooleanOrDefault(String key, boolean defaultValue) {
        // The default applies only when the key is absent. A present value other than "true" gives
        // false, even with a default of true.
        if (getProperty(key) == null) {
            return defaultValue;
        }
        return getBoolean(key);
    }

    private static boolean toBoolean(final String value) {
        return ((value != null) && value.equalsIgnoreCase("true"));
    }

}
