package cz.melranor.pn5.win.actions;

import cz.melranor.pn5.core.Lookup;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>Describes a click action on a method: the element locator and the lookup strategy used to find it.
 * Can be repeated on the same method; repeated annotations are collected in {@link Clicks}.</p>
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(Clicks.class)
public @interface Click {

    /**
     * Locator of the element to click, interpreted using the strategy from by().
     */
    String value();

    /**
     * If omitted, this is Lookup.DEFAULT rather than a specific strategy.
     */
    Lookup by() default Lookup.DEFAULT;
}
