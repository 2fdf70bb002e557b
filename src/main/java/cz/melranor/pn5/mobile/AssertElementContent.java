package cz.melranor.pn5.mobile;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Assert element content.
 *
 * Assert element's content is equal to specified string.
 *
 */
@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(value = AssertElementContents.class)
public @interface AssertElementContent {

    // Interpreted according to by(); a plain value is matched as an element ID.
    String value();

    Lookup by() default Lookup.ID;

}
