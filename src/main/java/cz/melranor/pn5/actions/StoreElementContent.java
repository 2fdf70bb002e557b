package cz.melranor.pn5.actions;

import cz.melranor.pn5.core.Lookup;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stores the element's text under key in the local or the global store.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface StoreElementContent {
    String value();

    Lookup by() default Lookup.DEFAULT;

    int timeout() default 30;

    String key();

    boolean globalStore() default false;
}
