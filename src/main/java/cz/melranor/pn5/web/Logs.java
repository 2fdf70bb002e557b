/*
 * The container for repeated Log annotations. It targets only the kinds Log targets, because Java
 * forbids a container from applying anywhere the repeated annotation cannot.
 */
package cz.melranor.pn5.web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Logs {

    Log[] value();

}
