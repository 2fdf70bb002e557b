package cz.melranor.pn5.web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(value = StoreElementContents.class)

/**
 * Capture an element's value and store it under the given key
 */
public @interface StoreElementContent {

    String value();

    Lookup by() default Lookup.DEFAULT;

    // Required and without a default. globalStore stays false unless set explicitly. Targets
    // include types as well as methods.
    String key();

    boolean globalStore() default false;
}
