package com.talnolio.liverebel.util.net;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectionUtil {

  /**
   * @return the method, or null when the class does not declare it
   */
  public static Method getDeclaredMethod(Class clazz, String name, Class[] parameterTypes) {
    try {
      return clazz.getDeclaredMethod(name, parameterTypes);
    } catch (NoSuchMethodException e) {
      return null;
    }
  }

  /**
   * A null method gives null. What the method throws is rethrown, a checked exception wrapped in a
   * RuntimeException.
   */
  public static Object invoke(Method method, Object target, Object[] args) {
    if (method == null) {
      return null;
    }
    try {
      return method.invoke(target, args);
    } catch (InvocationTargetException e) {
      Throwable t = e.getTargetException();
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
      if (t instanceof Error) {
        throw (Error) t;
      }
      throw new RuntimeException(t);
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }
}
