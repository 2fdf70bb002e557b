/*
 * One capability entry with a key and a value, readable at runtime on a type or parameter; type
 * says how value is converted, plain string by default.
 */
package cz.melranor.pn5.core.webdriver;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Repeatable(Capabilities.class)
public @interface Capability {

    public String key();

    public String value();

    ValueType type() default ValueType.STRING;
}
