/*
 * A repeatable runtime method annotation that holds a locator string and its Lookup strategy.
 * Repeating it on one method makes Java wrap the copies in SetValues.
 */
package cz.melranor.pn5.web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(value = SetValues.class)
public @interface SetValue {
    String value();

    /**
     * Lookup mechanism to use for the element.
     */
    Lookup by() default Lookup.DEFAULT;
}
