package cz.melranor.pn5.annotation;

import cz.melranor.pn5.web.WebApplicationExtension;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.parallel.Execution;
import org.junit.jupiter.api.parallel.ExecutionMode;
import org.junit.platform.runner.JUnitPlatform;
import org.junit.runner.RunWith;

/**
 * Test Scenario = A GUI test. Operates on a Web Application (e.g. a web page or multiple pages). Makes assertions about the page (e.g. number of elements visible etc.)
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
//JUnit 5
@RunWith(JUnitPlatform.class)
@TestInstance(TestInstance.Lifecycle.PER_METHOD)
@Execution(ExecutionMode.CONCURRENT)
//Extensions
@ExtendWith(value = {WebApplicationExtension.class})
public @interface WebTestScenario {

}
