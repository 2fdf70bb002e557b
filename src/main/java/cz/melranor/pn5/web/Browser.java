package cz.melranor.pn5.web;

import cz.melranor.pn5.core.webdriver.Capability;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Sits on a WebApplication parameter. One adds its capabilities; several turn the test into a
 * template with one invocation per browser.
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(Browsers.class)
public @interface Browser {

    String EMPTY_DESCRIPTION = "";

    /**
     * Free description for the given browser.
     */
    String description() default EMPTY_DESCRIPTION;

    /**
     * Set of capabilities to be used when creating WebDriver for the browser
     */
    Capability[] capabilities() default {};

    /**
     * Should we also use capabilities inherited from class?
     */
    boolean inheritCapabilities() default true;

}
