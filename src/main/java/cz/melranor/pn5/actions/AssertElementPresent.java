package cz.melranor.pn5.actions;

import cz.melranor.pn5.core.Lookup;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Fails with an AssertionError unless the element appears within the timeout (seconds).
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(AssertElementPresents.class)
public @interface AssertElementPresent {
    String value();

    Lookup by() default Lookup.DEFAULT;

    int timeout() default 30;
}
