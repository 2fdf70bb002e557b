package cz.melranor.pn5.logging;

import cz.melranor.pn5.core.Lookup;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for logging a value on a method.
 */
@Deprecated(since = "0.7.22", forRemoval = true)
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(cz.melranor.pn5.logging.Logs.class)
public @interface Log {

    /**
     * Gets the value to be logged.
     *
     * @return The value to be logged.
     */
    String value();

    /**
     * Gets the type of lookup used to get the value to be logged.
     *
     * @return The type of lookup used to get the value to be logged. Defaults to <code>Lookup.DEFAULT</code>.
     */
    Lookup by() default Lookup.DEFAULT;

    /**
     * Gets the template used to format the value to be logged.
     *
     * @return The template. Defaults to <code>%s</code> which means it uses value as is.
     */
    String template() default "%s";

    /**
     * The amount of time the annotation will attempt to lookup the property for.
     *
     * @return The amount of time the annotation will attempt to lookup the property for.
     * Defaults to 30.
     */
    int timeout() default 30;
}
