/*
 * The container for repeated Wait annotations. Its targets match Wait's, because a container may
 * not apply where the repeated annotation cannot.
 */
package cz.melranor.pn5.web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Waits {
    Wait[] value();
}
