/*
 * A repeatable runtime annotation for methods or types. It holds an optional locator string that
 * is empty by default, a Lookup strategy, and an int timeout that defaults to 20.
 */
package cz.melranor.pn5.web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(value = Waits.class)
public @interface Wait {
    String value() default "";

    Lookup by() default Lookup.DEFAULT;

    int timeout() default 20;
}
