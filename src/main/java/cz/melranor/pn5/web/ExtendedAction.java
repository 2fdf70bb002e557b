/*
 * A marker annotation with no attributes for methods. It is kept at runtime so that reflection can
 * find it.
 */
package cz.melranor.pn5.web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface ExtendedAction {
}
