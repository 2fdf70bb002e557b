package cz.melranor.pn5.core;

import org.slf4j.LoggerFactory;

/**
 * pn5's log. Every method has a default, writing to SLF4J under the implementing class's name
 * (an anonymous one logs as Logger).
 */
public interface Logger {

    /**
     * The template takes SLF4J "{}" placeholders.
     */
    default void log(LogLevel level, String template, Object... args) {
        org.slf4j.Logger log = LoggerFactory.getLogger(getClass().isAnonymousClass() ? Logger.class : getClass());
        switch (level) {
            case TRACE:
                log.trace(template, args);
                break;
            case DEBUG:
                log.debug(template, args);
                break;
            case INFO:
                log.info(template, args);
                break;
            case WARN:
                log.warn(template, args);
                break;
            default:
                log.error(template, args);
        }
    }

    /**
     * The template takes String.format placeholders (as @Log's "%s"); logged at INFO.
     */
    default void log(String template, Object... args) {
        log(LogLevel.INFO, "{}", String.format(template, args));
    }
}
