package cz.melranor.pn5.actions;

import cz.melranor.pn5.core.Lookup;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Clicks the element and returns the downloaded file; retries counts attempts, pause is in seconds.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(ClickAndDownloads.class)
public @interface ClickAndDownload {
    String value();

    Lookup by() default Lookup.DEFAULT;

    int timeout() default 30;

    int retries() default 1;

    int pause() default 1;
}
