/*
 * The container Java fills when AssertElementContent is repeated on a method. value holds the
 * repeats in source order.
 */
package cz.melranor.pn5.web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface AssertElementContents {
    AssertElementContent[] value();
}
