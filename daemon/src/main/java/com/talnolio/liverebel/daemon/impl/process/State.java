package com.talnolio.liverebel.daemon.impl.process;

/**
 * Handler state.
 * 
 */
public class State {

  /** State value. */
  private static final String VALUE_SHUTDOWN = "SHUTDOWN";
  
  /** State value. */
  private static final String VALUE_STARTING = "STARTING";
  
  /** State value. */
  private static final String VALUE_RUNNING = "RUNNING";
  
  /** State value. */
  private static final String VALUE_STOPPING = "STOPPING";
  
  /** State value. */
  private static final String VALUE_FAILED = "FAILED";

  /** State. */
  public static final State SHUTDOWN = new State(VALUE_SHUTDOWN);
  
  /** State. */
  public static final State STARTING = new State(VALUE_STARTING);
  
  /** State. */
  public static final State RUNNING = new State(VALUE_RUNNING);
  
  /** State. */
  public static final State STOPPING = new State(VALUE_STOPPING);

  /**
   * Creates a new failed state with a specified reason.
   * 
   * @param reason the reason
   * @return the new state
   */
  public static State newFailed(final String reason) {
    // Each call creates a new instance, so failed states cannot be compared by identity; use
    // isFailed(). The other states are shared constants.
    return new State(VALUE_FAILED, reason);
  }

  /** Value. */
  private final String value;
  
  /** Reason. */
  private final String reason;

  /**
   * Creates a new state with a specified value.
   * 
   * @param value the value
   */
  private State(final String value) {
    // Fixed states carry no reason, so getReason() returns null for them.
    this(value, null);
  }

  /**
   * Creates a new state with a specified value and reason.
   * 
   * @param value the value
   * @param reason the reason
   */
  private State(final String value, final String reason) {
    this.value = value;
    this.reason = reason;
  }

  /**
   * Returns the value.
   * 
   * @return the value
   */
  public String getValue() {
    return value;
  }

  /**
   * Checks if a failure occurred.
   * 
   * @return true if FAILED state
   */
  public boolean isFailed() {
    // This compares values, not references, so every instance from newFailed matches.
    return VALUE_FAILED.equals(value);
  }

  /**
   * Returns the reason.
   * 
   * @return the reason
   */
  public String getReason() {
    return reason;
  }

  /**
   * Returns the debug string with value and reason if applicable.
   * 
   * @return the debug string
   */
  public String toString() {
    String result = value;
    if (isFailed()) {
      // Only failed states show a reason. A null reason prints as "null", for example "FAILED
      // (null)".
      result += " (" + getReason() + ")";
    }
    return result;
  }
}
