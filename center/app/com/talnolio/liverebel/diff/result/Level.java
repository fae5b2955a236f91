package com.talnolio.liverebel.diff.result;

/**
 * How much a change matters for updating a running application, least first: NOP (nothing),
 * INFO (can be hot-patched), WARNING (can be hot-patched, but running code may fail), ERROR (needs
 * a restart).
 */
public enum Level {
    NOP, INFO, WARNING, ERROR;

    public static String getCompatibility(DiffResult result) {
        if (result.isErrors()) {
            return "Incompatible";
        } else if (result.isWarnings()) {
            return "Partially compatible";
        } else if (result.isChanges()) {
            return "Compatible";
        }
        return "No changes";
    }

    public static Level max(Level a, Level b) {
        return a.compareTo(b) >= 0 ? a : b;
    }
}
