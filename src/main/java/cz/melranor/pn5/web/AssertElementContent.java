/*
 * A repeatable runtime method annotation that holds a locator string and a Lookup strategy, which
 * defaults to DEFAULT. Repeats are gathered into AssertElementContents.
 */
package cz.melranor.pn5.web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(value = AssertElementContents.class)
public @interface AssertElementContent {
    String value();

    Lookup by() default Lookup.DEFAULT;
}
