/*
 * Marks a method to check that an element is present, located by the value string read per the
 * chosen Lookup.
 */
package cz.melranor.pn5.mobile;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Assert element is present.
 *
 */
@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(value = AssertElementPresents.class)
public @interface AssertElementPresent {

    String value();

    // Lookup.ID unless overridden.
    Lookup by() default Lookup.ID;

}
