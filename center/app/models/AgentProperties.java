/*
 * Keeps the agent's properties as one text value under a fixed StoredProperty key. set passes the
 * text through PropertiesUtil.validate before storing, reset reloads it from
 * conf/agent.properties, and getProperties parses the stored text into a Properties object.
 */
package models;

import java.io.IOException;
import java.util.Properties;

import play.Play;
import play.db.jpa.Transactional;

import util.PropertiesUtil;

public class AgentProperties {

    private static final String KEY = "AgentProperties";

    public static void reset() throws IOException {
        set(Play.getVirtualFile("conf/agent.properties").contentAsString());
    }

    public static String get() {
        return StoredProperty.getProperty(KEY);
    }

    @Transactional(readOnly = true)
    public static Properties getProperties() throws IOException {
        return PropertiesUtil.toProperties(get());
    }

    public static void set(String properties) throws IOException {
        StoredProperty.setProperty(KEY, PropertiesUtil.validate(properties));
    }

}
