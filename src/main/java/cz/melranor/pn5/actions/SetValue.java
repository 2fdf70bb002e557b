package cz.melranor.pn5.actions;

import cz.melranor.pn5.core.Lookup;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Sets the element's value to the method's last argument, optionally by typing it.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface SetValue {
    String value();

    Lookup by() default Lookup.DEFAULT;

    int timeout() default 30;

    boolean byTyping() default false;
}
