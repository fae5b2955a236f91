package com.talnolio.liverebel.util.exec.impl;

import com.talnolio.liverebel.util.exec.ScriptSource;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * A script source that keeps the source as a string in memory.
 */
public class StringScriptSource implements ScriptSource {
    private final String source;
    
    /**
     * Create a new StringScriptSource with the given source.
     * 
     * @param source the script source
     */
    public StringScriptSource(String source) {
        this.source = source;
    }

    public String getSource() {
        return source;
    }

    /**
     * Replaces the file contents using the platform default charset. Always returns true; failures
     * throw IOException instead.
     */
    public boolean fillFile(File file) throws IOException {
        FileUtils.writeStringToFile(file, source);
        return true;
    }
    
    public boolean isValidSource() {
        // Only a null source is treated as invalid.
        return source != null;
    }
}
