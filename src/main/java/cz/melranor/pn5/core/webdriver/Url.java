/*
 * Names the remote driver endpoint for a type or parameter, either as a full http address or as a
 * config key.
 */
package cz.melranor.pn5.core.webdriver;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface Url {

    public String value();
}
