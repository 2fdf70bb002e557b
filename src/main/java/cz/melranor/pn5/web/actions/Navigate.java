package cz.melranor.pn5.web.actions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Use annotation on a class that represents any web page. The value must be a URL either absolute or relative (relative to your
 * configured application url).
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
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Navigate {

    /**
     * The URL, absolute or relative to application URL configured in pn5 configuration file. the URL supports substitutions.
     * <p>
     * Example:<pre>
     * @Navigate("https://my-app.example")
     * public class SignUpPage {
     *      ...
     * }</pre>
     *
     * Example2:
     * <pre>
     * @Navigate("account/details")
     * public class AccountDetailsPage {
     *      ...
     * } </pre>
     *
     * Example3:</p>
     * <pre>
     * @Navigate("https://my-app.example")
     * public class UserDetails(@Data("name") String name) {
     *      ...
     * } </pre>
     *
     * Example4:<pre>
     * @Navigate("profile:detailsUrl")
     * public class AccountDetailsPage {
     *      ...
     * } </pre>
     *
     * @return The URL, absolute or relative.
     */
    String value();

}
