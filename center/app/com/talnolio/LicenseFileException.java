package com.talnolio;

/**
 * A licence file could not be read or verified.
 */
public class LicenseFileException extends Exception {

    public LicenseFileException(String message, Throwable cause) {
        super(message, cause);
    }
}
