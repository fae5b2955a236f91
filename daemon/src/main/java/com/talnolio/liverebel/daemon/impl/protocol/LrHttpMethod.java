package com.talnolio.liverebel.daemon.impl.protocol;

/**
 * Type safe enum for HTTP methods.
 *
 */
public class LrHttpMethod {
  /**
   * Instances are identified by these codes alone: equals and hashCode use only the value, never
   * the label.
   */
  public static final int VALUE_HEAD = 1;

  public static final int VALUE_GET = 2;

  public static final int VALUE_POST = 3;

  public static final int VALUE_PUT = 4;

  public static final int VALUE_DELETE = 5;

  public static final int VALUE_TRACE = 6;

  public static final int VALUE_OPTIONS = 7;

  public static final int VALUE_CONNECT = 8;

  public static final int VALUE_PATCH = 9;

  /**
   * CUSTOM stands apart from the known codes 1 to 9, so a range check on 1 to 9 excludes it.
   */
  public static final int VALUE_CUSTOM = 99;

  /**
   * HTTP HEAD method.
   */
  public static final LrHttpMethod HEAD = new LrHttpMethod(VALUE_HEAD, "HEAD");

  /**
   * HTTP GET method.
   */
  public static final LrHttpMethod GET = new LrHttpMethod(VALUE_GET, "GET");

  /**
   * HTTP POST method.
   */
  public static final LrHttpMethod POST = new LrHttpMethod(VALUE_POST, "POST");

  /**
   * HTTP PUT method.
   */
  public static final LrHttpMethod PUT = new LrHttpMethod(VALUE_PUT, "PUT");

  /**
   * HTTP DELETE method.
   */
  public static final LrHttpMethod DELETE = new LrHttpMethod(VALUE_DELETE, "DELETE");

  /**
   * HTTP TRACE method.
   */
  public static final LrHttpMethod TRACE = new LrHttpMethod(VALUE_TRACE, "TRACE");

  /**
   * HTTP OPTIONS method.
   */
  public static final LrHttpMethod OPTIONS = new LrHttpMethod(VALUE_OPTIONS, "OPTIONS");

  /**
   * HTTP CONNECT method.
   */
  public static final LrHttpMethod CONNECT = new LrHttpMethod(VALUE_CONNECT, "CONNECT");

  /**
   * HTTP PATCH method.
   */
  public static final LrHttpMethod PATCH = new LrHttpMethod(VALUE_PATCH, "PATCH");

  /**
   * Custom HTTP method.
   */
  public static final LrHttpMethod CUSTOM = new LrHttpMethod(VALUE_CUSTOM, "CUSTOM");

  /**
   * HTTP method value (e.g. {@link #VALUE_DELETE}).
   */
  private final int value;

  /**
   * Method label 
   */
  private final String label;

  /**
   * Private constructor - this prevents uncontrolled replication of instances.
   * @param value HTTP method numeric code.
   * @param label HTTP method label.
   */
  private LrHttpMethod(int value, String label) {
    this.value = value;
    this.label = label;
  }

  /**
   * HTTP method constant value associated with this instance.
   * 
   * @see {@link #VALUE_HEAD} and other constants for unified values for particular HTTP methods.
   * @return value of HTTP method.
   */
  public int getValue() {
    return value;
  }

  /**
   * HTTP method label associated with this instance.
   * 
   * @return label of HTTP method.
   */
  public String getLabel() {
    return label;
  }

  /**
   * String representation of the value - same as the {@link #getLabel()}.
   */
  @Override
  public String toString() {
    return label;
  }

  /**
   * Returns LrHttpMethod instance matching given HTTP method name.
   * 
   * @param v value to match, e.g. "GET", "POST", etc.
   * @return the Method, {@link #CUSTOM} if the value <code>v</code> is not a known HTTP method, or null if <code>v</code> is null.
   */
  public static LrHttpMethod valueOf(String v) {
    // Null input gives null, not CUSTOM, so callers must check for null.
    if (v == null) {
      return null;
    } else if (v.equals(HEAD.getLabel())) {
      return HEAD;
    } else if (v.equals(GET.getLabel())) {
      return GET;
    } else if (v.equals(POST.getLabel())) {
      return POST;
    } else if (v.equals(PUT.getLabel())) {
      return PUT;
    } else if (v.equals(DELETE.getLabel())) {
      return DELETE;
    } else if (v.equals(TRACE.getLabel())) {
      return TRACE;
    } else if (v.equals(OPTIONS.getLabel())) {
      return OPTIONS;
    } else if (v.equals(CONNECT.getLabel())) {
      return CONNECT;
    } else if (v.equals(PATCH.getLabel())) {
      return PATCH;
    } else {
      // Every unrecognized name maps to the one shared CUSTOM instance, so the name itself is not
      // kept here.
      return CUSTOM;
    }
  }

  @Override
  public int hashCode() {
    // Gives 31 + value, e.g. GET yields 33. This agrees with equals because both use only value.
    final int prime = 31;
    int result = 1;
    result = prime * result + value;
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // An exact class match is required, and the label is never compared.
    if (getClass() != obj.getClass())
      return false;
    final LrHttpMethod other = (LrHttpMethod) obj;
    if (value != other.value)
      return false;
    return true;
  }
  
  
  
}
