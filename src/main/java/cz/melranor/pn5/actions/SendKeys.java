package cz.melranor.pn5.actions;

import cz.melranor.pn5.core.Lookup;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Sends keys to the element; with no keys given, the method's last argument is sent.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface SendKeys {
    String value();

    Lookup by() default Lookup.DEFAULT;

    int timeout() default 30;

    String keys() default "";
}
