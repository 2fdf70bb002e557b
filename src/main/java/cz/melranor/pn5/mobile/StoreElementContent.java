package cz.melranor.pn5.mobile;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Store element content.
 *
 * Stores element content coming from specific element under a key in a state holder.
 *
 */
@Target({ ElementType.METHOD, ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(value = StoreElementContents.class)
public @interface StoreElementContent {

    String value();

    Lookup by() default Lookup.ID;

    // Has no default, so every use must name the key the content is stored under.
    String key();

    // Chooses which store receives the key; false unless set.
    boolean globalStore() default false;

}
