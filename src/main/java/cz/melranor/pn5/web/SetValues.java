/*
 * The container Java fills when SetValue is repeated on a method. value keeps the repeats in
 * source order.
 */
package cz.melranor.pn5.web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface SetValues {
    SetValue[] value();
}
