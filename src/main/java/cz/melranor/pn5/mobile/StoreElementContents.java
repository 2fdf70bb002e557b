/*
 * Container for repeated StoreElementContent, allowed on methods and types to match the repeated
 * annotation's targets.
 */
package cz.melranor.pn5.mobile;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Collection of StoreElementContent annotations.
 *
 */
@Target({ ElementType.METHOD, ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface StoreElementContents {

    StoreElementContent[] value();

}
