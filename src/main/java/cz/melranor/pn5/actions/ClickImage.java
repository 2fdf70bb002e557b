package cz.melranor.pn5.actions;

import cz.melranor.pn5.core.Lookup;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Clicks the place inside the element where the image is found.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(ClickImages.class)
public @interface ClickImage {
    String selector();

    Lookup by() default Lookup.DEFAULT;

    int timeout() default 30;
}
