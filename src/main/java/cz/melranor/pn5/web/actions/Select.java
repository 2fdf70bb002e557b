package cz.melranor.pn5.web.actions;

import cz.melranor.pn5.core.Lookup;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation used for selecting one or many options by their indexes into the <select> DOM element.
 * Can be applied to an element of type {@link java.util.List} or {@link String[]} - an array of strings.
 *
 *      `values` you can use:
 *     <li> `pn5:` prefix will substitute a value, which you configred in pn5.yaml under 'values'.
 *     <li> `field:` prefix will substitute a field, which you mapped with the @Data, @Row, @Step annotations.
 *     <li> `profile:` prefix will substitute a value, configured in the given profile.
 *
 *  Order of value resolution:
 *      1. profile data unless overriden with pn5 data
 *      2. pn5 values unless overriden by test data
 *      3. test data annotated to the field
 *
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Select {

    /**
     * Selector text, read using the lookup strategy given in by().
     */
    String value();

    /**
     * DEFAULT is resolved by id in the Selenide agent, the same as ID.
     */
    Lookup by() default Lookup.DEFAULT;

    int timeout() default 30;

    /**
     * When false, options are chosen by index. When true, they are chosen by text.
     */
    boolean byText() default false;
}
