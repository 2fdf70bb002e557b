/*
 * Marks a screen-object method to tap an element. AndroidScreenProxyFactory reads value, by,
 * timeout and tryCoordinates, and repeated taps run in annotation order.
 */
package cz.melranor.pn5.mobile.actions;

import cz.melranor.pn5.core.Lookup;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(value = Taps.class)
public @interface Tap {

    String value();

    Lookup by() default Lookup.ID;

    // On AndroidAgent, zero or less falls back to five seconds.
    int timeout() default 0;

    boolean scrollIntoView() default false;

    String container() default "";

    Lookup containerBy() default Lookup.ID;

    boolean tryCoordinates() default true;

}
