/*
 * Carries either a result value or the Throwable that replaced it, so an outcome can be passed
 * along, serialized and rethrown later by getValueOrThrowException.
 */
package jobs;

import java.io.Serializable;

public class Maybe<V> implements Serializable {

    private V value;
    private Throwable exception;

    public Maybe(V value) {
        this.value = value;
        this.exception = null;
    }

    /**
     * Null is rejected because isError tests for a non-null exception; the value constructor
     * accepts null, so a null value still reads as success.
     */
    public Maybe(Throwable t) {
        if (t == null) {
            throw new IllegalArgumentException("Exception must be provided.");
        }
        this.value = null;
        this.exception = t;
    }

    public boolean isError() {
        if (exception != null) {
            return true;
        }
        return false;
    }

    public V getValue() {
        return value;
    }

    public Throwable getException() {
        return exception;
    }

    public V getValueOrThrowException() throws Throwable {
        if (isError()) {
            throw getException();
        }
        return getValue();
    }
}
