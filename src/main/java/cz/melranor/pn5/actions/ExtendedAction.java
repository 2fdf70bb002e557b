package cz.melranor.pn5.actions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runs a default interface method, retrying it on PumpoException; retries counts attempts, pause is in seconds.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ExtendedAction {
    int retries() default 1;

    int pause() default 1;
}
