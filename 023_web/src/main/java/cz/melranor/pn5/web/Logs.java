package cz.melranor.pn5.web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * annotation for collection of {@link Log} annotations.
 * 
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Logs {

	/**
	 * 
	 * Return log annotations.
	 *
	 * @return values
	 */
	Log[] value();
	
	
}
