package cz.melranor.pn5.annotation;

import cz.melranor.pn5.mobile.MobileApplicationExtension;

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
 * Mobile test scenario. Shortcut for following annotations:
 *
 * {@link RunWith}(JUnitPlatform.class),
 * {@link TestInstance}(TestInstance.Lifecycle.PER_METHOD),
 * {@link Execution}(ExecutionMode.CONCURRENT),
 * {@link ExtendWith}(MobileApplicationExtension.class)
 *
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@RunWith(JUnitPlatform.class)
@TestInstance(TestInstance.Lifecycle.PER_METHOD)
@Execution(ExecutionMode.CONCURRENT)
@ExtendWith(MobileApplicationExtension.class)
public @interface MobileTestScenario {}
