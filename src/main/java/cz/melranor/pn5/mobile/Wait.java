package cz.melranor.pn5.mobile;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Wait.
 *
 * Pause execution. If element specified pause execution until element has appeared.
 *
 */
@Target({ ElementType.METHOD, ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(value = Waits.class)
public @interface Wait {

    // Empty by default, so a plain @Wait names no element to wait for.
    String value() default "";

    Lookup by() default Lookup.ID;

    // Upper bound for the wait, 20 unless set.
    int timeout() default 20;

}
