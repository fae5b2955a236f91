package com.talnolio.liverebel.diff;

/**
 * Two versions could not be compared, e.g. because a resource could not be read.
 */
public class DiffException extends Exception {

    public DiffException(String message, Throwable cause) {
        super(message, cause);
    }
}
