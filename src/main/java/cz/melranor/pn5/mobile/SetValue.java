/*
 * Repeatable method marker naming an element to fill in, optionally scrolled into view and looked
 * up inside a container.
 */
package cz.melranor.pn5.mobile;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Set values.
 *
 * Fills in values to data and password fields.
 *
 */
@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(value = SetValues.class)
public @interface SetValue {

    String value();

    Lookup by() default Lookup.ID;

    boolean scrollIntoView() default false;

    String container() default "";

    // How container is interpreted; defaults to ID like by.
    Lookup containerBy() default Lookup.ID;

}
