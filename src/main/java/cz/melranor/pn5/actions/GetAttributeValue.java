/*
 * Marks a method whose return value is a named attribute of the element found by value and by.
 */
package cz.melranor.pn5.actions;

import cz.melranor.pn5.core.Lookup;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Returns the element's attribute from the annotated method.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface GetAttributeValue {
    String value();

    /**
     * DEFAULT is resolved from the session's pn5:defaultLookup capability when it is present.
     */
    Lookup by() default Lookup.DEFAULT;

    int timeout() default 30;

    /**
     * Required, with no default.
     */
    String attributeName();
}
