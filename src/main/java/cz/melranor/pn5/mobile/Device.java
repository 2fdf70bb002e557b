package cz.melranor.pn5.mobile;

import cz.melranor.pn5.core.webdriver.Capability;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * May sit on a test class or a MobileApplication parameter. Several on one parameter turn the test
 * into a template with one invocation per device.
 */
@Target({ElementType.TYPE, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(Devices.class)
@Inherited
public @interface Device {

    String EMPTY_DESCRIPTION = "";

    /**
     * Free description for the given device.
     */
    String description() default EMPTY_DESCRIPTION;

    /**
     * Set of capabilities to be used when creating WebDriver for the device
     */
    Capability[] capabilities() default {};

    /**
     * Should we also use capabilities inherited from class?
     */
    boolean inheritCapabilities() default true;

}
