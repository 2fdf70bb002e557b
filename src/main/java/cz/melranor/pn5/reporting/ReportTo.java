/*
 * Runtime method annotation that AggregatingReporter finds on the JUnit context element; its
 * defaults equal the fallbacks used when it is absent.
 */
package cz.melranor.pn5.reporting;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ReportTo {
    String[] value();

    Reporter.StepFailureBehaviour stepFailureMode() default Reporter.StepFailureBehaviour.STOP_AS_FAILED;
    
    FailureMode testcaseFailureMode() default FailureMode.STOP;

    boolean autostartTestcase() default true;

    boolean autostartStep() default true;
}
