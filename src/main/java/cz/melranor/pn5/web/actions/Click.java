package cz.melranor.pn5.web.actions;

import cz.melranor.pn5.core.Lookup;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to be used for declaring actions clicking on element. It accepts proxy name or element's identifier as a first parameter, which needs to be
 * linked with element annotation ({@link cz.melranor.pn5.web.proxies.WebElement})
 *
 * @see cz.melranor.pn5.web.proxies.WebElement
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(value = Clicks.class)
public @interface Click {

    /**
     * Proxy name
     */
    String value();

    /**
     * Option whether linked element is interpreted as an ID (used for HTML identifiers) or as a name
     * @return the option
     */
    Lookup by() default Lookup.DEFAULT;

}
