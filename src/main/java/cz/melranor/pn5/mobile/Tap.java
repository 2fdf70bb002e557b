/*
 * Repeatable method marker naming an element to tap, with the same lookup, scroll and container
 * options as SetValue.
 */
package cz.melranor.pn5.mobile;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Tap elements.
 *
 * Performs click or tap on an element.
 *
 */
@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(value = Taps.class)
public @interface Tap {

    String value();

    Lookup by() default Lookup.ID;

    boolean scrollIntoView() default false;

    // Empty by default; containerBy selects how a given container is looked up.
    String container() default "";

    Lookup containerBy() default Lookup.ID;

}
