package com.talnolio.javarebel;

/**
 * Reads a task parameter as a boolean: JSON true, or the text "true" in any case.
 */
public class BooleanParams {

  public static boolean toBoolean(Object value) {
    if (value instanceof Boolean) {
      return ((Boolean) value).booleanValue();
    }
    return value != null && Boolean.valueOf(value.toString()).booleanValue();
  }
}
