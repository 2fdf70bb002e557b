package cz.melranor.pn5.win.actions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>Container for repeated {@link Click} annotations on a method.</p>
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Clicks {

    /**
     * When a method has two or more Click annotations, reflection finds them here.
     */
    Click[] value();
}
