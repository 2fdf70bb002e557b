package cz.melranor.pn5.actions;

import cz.melranor.pn5.core.Lookup;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Waits until the element is present; with no value it only sleeps for the timeout (seconds).
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(Waits.class)
public @interface Wait {
    String value() default "";

    Lookup by() default Lookup.DEFAULT;

    int timeout() default 20;
}
