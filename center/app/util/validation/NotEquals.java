/*
 * Declares an OVal constraint for fields and parameters, checked at runtime by NotEqualsCheck,
 * with a required string value and an overridable message key.
 */
package util.validation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.sf.oval.configuration.annotation.Constraint;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.PARAMETER})
@Constraint(checkWith=NotEqualsCheck.class)
public @interface NotEquals {
    String value();

    String message() default "validation.notEquals";
}
