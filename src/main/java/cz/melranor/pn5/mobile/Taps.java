/*
 * Runtime container the compiler builds when Tap is repeated on one method.
 */
package cz.melranor.pn5.mobile;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Collection of Tap annotations.
 *
 */
@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface Taps {

    Tap[] value();

}
