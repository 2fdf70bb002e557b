/*
 * Method-level marker naming one element whose content is read; it is not repeatable, so a method
 * can carry at most one.
 */
package cz.melranor.pn5.mobile;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Get element content.
 *
 * Get element's content.
 *
 */
@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface GetElementContent {

    String value();

    Lookup by() default Lookup.ID;

}
