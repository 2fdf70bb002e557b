package cz.melranor.pn5.actions;

import cz.melranor.pn5.core.Lookup;
import cz.melranor.pn5.core.State;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The method returns returnOption when the element reaches state within the timeout (seconds).
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(Switches.class)
public @interface Switch {
    String value();

    Lookup by() default Lookup.DEFAULT;

    int timeout() default 30;

    State state() default State.VISIBLE;

    int returnOption();
}
