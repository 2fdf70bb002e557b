package cz.melranor.pn5.win.actions;

import cz.melranor.pn5.core.Lookup;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kept at runtime for reflective reading and repeatable, so one method may carry several clicks;
 * repeated uses are collected into ClickAts.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(ClickAts.class)
public @interface ClickAt {

    /**
     * Windows locator string
     */
    String value();

    /**
     * Strategy for locating element referenced by windows locator string.
     * XPATH is the only supported strategy for Windows environment.
     */
    Lookup by() default Lookup.DEFAULT;

    /**
     * Timeout for locating element referenced by windows locator string (in seconds).
     * Default is 30 seconds
     */
    int timeout() default 30;

    /**
     * Corner of the element the coordinates are shifted from
     */
    Corner relativeTo() default Corner.TOPLEFT;

    /**
     * Distance from relative corner along X axis
     */
    int dx();

    /**
     * Distance from relative corner along Y axis
     */
    int dy();

    /**
     * Chooses which edges dx and dy count from: RIGHT variants add the element width, BOTTOM
     * variants add its height, TOPLEFT adds nothing.
     */
    public enum Corner {
        TOPLEFT, TOPRIGHT, BOTTOMLEFT, BOTTOMRIGHT
    }
}
