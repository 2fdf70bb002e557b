/*
 * Container the compiler uses when AssertElementPresent is repeated on a method; it is retained at
 * runtime so it can be read reflectively.
 */
package cz.melranor.pn5.mobile;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Collection of AssertElementPresent annotations.
 *
 */
@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface AssertElementPresents {

    AssertElementPresent[] value();

}
