/*
 * Container that lets Click repeat on one method; the compiler wraps several Click annotations
 * into this, kept at runtime.
 */
package cz.melranor.pn5.web.actions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Collection of {@link Click} actions
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Clicks {

    /**
     * Holds the repeated Click annotations in the order they were declared on the method.
     */
    Click[] value();

}
