/*
 * Settles the agent's JVM id and connection settings, then writes them to the agent properties
 * file. The id comes from the id system property, else from the id Migrate stored on the context,
 * else from random bits. configureProperties merges a pending .new file underneath the existing
 * file and applies liverebel.host, port and path when they are set. It rewrites the file only if
 * something changed, then removes the .new file.
 */
package com.talnolio.liverebel;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.Random;

import org.apache.commons.io.FileUtils;

/**
 * Configures the agent and server.
 */
public class Configure extends BaseStep {

    public static final String PROPERTY_JVM_ID = "id";

    public Configure() {
    }

    /**
     * Writes the JVM id and connection settings to the agent properties.
     */
    public void execute() throws IOException {
        // Only an explicit id property may replace an id already in the file. An inherited or
        // random id is written only when rebel.jvm_id is absent.
        boolean override = false;
        String jvmId = context.getProperty(PROPERTY_JVM_ID);
        if (jvmId != null) {
            override = true;
        } else {
            jvmId = context.getOldJvmId();
            if (jvmId == null) {
                jvmId = generateRandomJvmId();
            }
        }

        configureProperties(jvmId, override);
    }

    private void configureProperties(String jvmId, boolean override)
        throws IOException {
        System.out.println("Configuring properties...");

        File oldFile = getAgentDir().getAgentProperties();
        File newFile = getAgentDir().getAgentNewProperties();
        boolean changed = false;
        Properties props = new Properties();
        // The existing file is loaded second, so its values win over the .new file, which only
        // adds the settings the existing file lacks. Its presence alone forces a rewrite.
        if (newFile.exists()) {
            PropertiesUtil.load(props, newFile);
            changed = true;
        }
        if (oldFile.exists()) {
            PropertiesUtil.load(props, oldFile);
        }

        String key = "rebel.jvm_id";
        if (override || !props.containsKey(key)) {
            System.out.println("Setting server ID: " + jvmId);
            props.setProperty(key, jvmId);
            changed = true;
        }
        // Each call runs whatever changed already holds, because the result is combined with the
        // non-short-circuit |=. So every given setting is applied and logged.
        changed |= getPropertyIfSet("liverebel.host", props);
        changed |= getPropertyIfSet("liverebel.port", props);
        changed |= getPropertyIfSet("liverebel.path", props);

        // With no .new file, no id to add and no settings given, the existing file is left
        // untouched.
        if (changed) {
            File dir = oldFile.getParentFile();
            FileUtils.forceMkdir(dir);
            PropertiesUtil.write(props, oldFile);
        }

        // Any .new content is in the main file by now, because the .new file's presence already
        // set changed and forced the write.
        if (newFile.exists()) {
            FileUtils.deleteQuietly(newFile);
        }
    }

    /**
     * Generates a JVM id from random bits.
     */
    private static String generateRandomJvmId() {
         // The 16 random bytes become 32 lowercase hex characters.
         byte[] bytes = new byte[16];
         new Random().nextBytes(bytes);
         return new String(encodeHex(bytes, DIGITS_LOWER));
    }

    private static final char[] DIGITS_LOWER =
        {'0', '1', '2', '3', '4', '5', '6', '7',
         '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    private static char[] encodeHex(byte[] data, char[] toDigits) {
        int l = data.length;
        char[] out = new char[l << 1];
        // two characters form the hex value.
        for (int i = 0, j = 0; i < l; i++) {
            // High nibble first. Example: the byte 0xA7 gives (0xF0 & 0xA7) >>> 4 = 10, which is
            // 'a', then 0x0F & 0xA7 = 7, which is '7', so the output is "a7". Masking first keeps
            // sign extension of negative bytes out of the index.
            out[j++] = toDigits[(0xF0 & data[i]) >>> 4];
            out[j++] = toDigits[0x0F & data[i]];
        }
        return out;
    }

    /**
     * Copies a system property into props and returns true so the caller rewrites the file. An
     * unset property leaves props unchanged and returns false.
     */
    private boolean getPropertyIfSet(String name, Properties props) {
        String value = context.getProperty(name);
        if (value == null) {
            return false;
        }
        props.setProperty(name, value);
        System.out.println("Setting " + name + ": " + value);
        return true;
    }

}
