package cz.melranor.pn5.logging;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Container for {@link Log} annotation.
 */
@Deprecated(since = "0.7.22", forRemoval = true)
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Logs {
    /**
     * Gets the value.
     *
     * @return The value.
     */
    Log[] value();
}
