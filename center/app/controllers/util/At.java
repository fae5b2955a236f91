/*
 * Runtime-retained annotation that marks a type with a Tab value, readable through reflection.
 */
package controllers.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface At {
  Tab value();
}
