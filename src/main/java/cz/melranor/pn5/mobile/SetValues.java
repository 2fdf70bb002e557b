/*
 * Runtime container the compiler builds when SetValue appears more than once on a method.
 */
package cz.melranor.pn5.mobile;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Collection of SetValue annotations.
 *
 */
@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface SetValues {

    SetValue[] value();

}
