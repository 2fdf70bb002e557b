/*
 * Method annotation kept at runtime, holding one required string that extensions can read
 * reflectively.
 */
package cz.melranor.pn5.integrations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JiraTicket {
    String value();
}
