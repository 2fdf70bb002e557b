/*
 * Wraps several Wait annotations on a method or a type.
 */
package cz.melranor.pn5.actions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Container of repeated {@link Wait} annotations.
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Waits {

    // Holds the repeated annotations in the order they are written.
    Wait[] value();
}
