package cz.melranor.pn5.web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Container for {@link Select}.
 * 
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Selects {
	
	/**
	 * Return selectors.
	 *
	 * @return select values
	 */
	Select[] value();
	
	
}
