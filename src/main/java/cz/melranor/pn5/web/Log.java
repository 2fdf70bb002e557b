/*
 * A repeatable runtime annotation for methods or types. It holds a locator string, a Lookup
 * strategy and a template string that defaults to "%s".
 */
package cz.melranor.pn5.web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(value = Logs.class)
public @interface Log {

    String value();

    Lookup by() default Lookup.DEFAULT;

    String template() default "%s";

}
