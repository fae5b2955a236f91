package com.talnolio.liverebel.diff;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.talnolio.liverebel.diff.input.DiffClass;
import com.talnolio.liverebel.diff.input.DiffClasses;
import com.talnolio.liverebel.diff.input.DiffResource;
import com.talnolio.liverebel.diff.input.DiffVersion;

/**
 * Reads the classes of a version from its class files when they are first asked for.
 */
public class DiffClassesFactory {

    public static DiffClasses getClasses(final DiffVersion version, final String appType, final List<String> modulePaths,
            final String name) {
        return new DiffClasses() {
            private final Map<String, DiffClass> classes = new HashMap<String, DiffClass>();

            public synchronized DiffClass getClass(String path) {
                DiffClass result = classes.get(path);
                if (result == null) {
                    DiffResource resource = version.getResource(path);
                    if (resource == null || !resource.isClass()) {
                        throw new IllegalArgumentException(String.format("%s of %s has no class %s.", appType, name, path));
                    }
                    result = new DiffClass(resource.getContent());
                    classes.put(path, result);
                }
                return result;
            }
        };
    }
}
