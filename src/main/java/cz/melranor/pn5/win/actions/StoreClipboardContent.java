/*
 * Runtime-retained marker for methods or types, carrying one flag, globalStore, which defaults to
 * false.
 */
package cz.melranor.pn5.win.actions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface StoreClipboardContent {

    boolean globalStore() default false;
}
