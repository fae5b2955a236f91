package com.talnolio.liverebel;

/**
 * Signals that installation failed.
 */
public class InstallerException extends RuntimeException {

    /**
     * Constructs a new <code>InstallerException</code> with the specified detail message.
     * @param message the detail message.
     */
    public InstallerException(String message) {
        // Unchecked, so steps can throw it without declaring it. install prints only its message.
        super(message);
    }

}
