package cz.melranor.pn5.reporting;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation marks test case method to be reported to test result management system with given external ID.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ReportTo {
    /**
     * The external ID this test method is reported under; it has no default, so it must be given.
     */
    String value();
}
