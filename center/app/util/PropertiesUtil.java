package util;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

public class PropertiesUtil {

    /**
     * Returns the text unchanged once it reads as properties; malformed text throws.
     */
    public static String validate(String properties) throws IOException {
        toProperties(properties);
        return properties;
    }

    /**
     * A null text gives empty properties.
     */
    public static Properties toProperties(String properties) throws IOException {
        Properties result = new Properties();
        if (properties != null) {
            result.load(new StringReader(properties));
        }
        return result;
    }
}
