package com.talnolio.liverebel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

/**
 * Reads and writes the agent's properties files. Failures become RuntimeException, so steps need
 * not declare them.
 */
public class PropertiesUtil {

    /**
     * Loaded keys overwrite those already in props.
     */
    public static void load(Properties props, File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            props.load(in);
        } catch (IOException e) {
            throw new RuntimeException("Could not load properties from '" + file + "'", e);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Replaces the whole file.
     */
    public static void write(Properties props, File file) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            props.store(out, null);
        } catch (IOException e) {
            throw new RuntimeException("Could not write '" + file + "'", e);
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

}
