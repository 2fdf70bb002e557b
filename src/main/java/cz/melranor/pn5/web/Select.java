package cz.melranor.pn5.web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * used to select select element.
 * 
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Select {

	/**
	 * Return selector.
	 *
	 * @return selector
	 */
	String value();
	
	/**
	 * Return lookup type.
	 *
	 * @return lookup type
	 */
	Lookup by() default Lookup.DEFAULT;

	/**
	 * Return whether it is selecting by text.
	 *
	 * @return by text
	 */
	boolean byText() default false;	
	
}
