/*
 * Handles an exception thrown by a JUnit test. It reads the pumpo5.logging.exceptions.inline
 * configuration parameter, maps it to an ExceptionLoggingType, and then logs the test method name
 * plus either the message or the full stack trace through PumpoEvents. An absent parameter selects
 * STACKTRACE, and the value off suppresses logging. In every case the original throwable is
 * rethrown, so the test fails as it would without this handler.
 */
package cz.melranor.pn5.logging;

import cz.melranor.pn5.core.LogLevel;
import cz.melranor.pn5.core.Logger;
import cz.melranor.pn5.core.PumpoEvents;

import java.util.Objects;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.TestExecutionExceptionHandler;

/**
 * Extension that logs exceptions thrown throughout the tests' execution
 */
@Deprecated(since = "0.8.0", forRemoval = true)
public class ExceptionLoggingExtension implements TestExecutionExceptionHandler {

    public static final String LOGGING_EXCEPTIONS_INLINE = "pumpo5.logging.exceptions.inline";

    private final Logger logger = new PumpoEvents();

    @Override
    public void handleTestExecutionException(ExtensionContext extensionContext, Throwable throwable) throws Throwable {
        ExceptionLoggingType type = ExceptionLoggingType.get(extensionContext
                .getConfigurationParameter(LOGGING_EXCEPTIONS_INLINE)
                .orElse(null)
        );
        // A value that matches no type maps to null, which passes this check, so only the
        // test-name line is logged.
        if (type != ExceptionLoggingType.OFF) {
            logger.log(LogLevel.ERROR, "Exception was caught during execution of test: {}", Objects.requireNonNull(extensionContext.getTestMethod().orElse(null)).getName());
            if (type == ExceptionLoggingType.MESSAGE) {
                logger.log(LogLevel.ERROR, "Message: {}", ExceptionUtils.getMessage(throwable));
            }
            if (type == ExceptionLoggingType.STACKTRACE) {
                logger.log(LogLevel.ERROR, "StackTrace: {}", ExceptionUtils.getStackTrace(throwable));
            }
        }
        throw throwable;
    }
}
