/*
 * Runtime container for repeated AssertElementContent annotations on a method.
 */
package cz.melranor.pn5.mobile;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Collection of AssertElementContent annotations.
 *
 */
@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface AssertElementContents {

    // Holds the repeated annotations in their declaration order.
    AssertElementContent[] value();

}
