/*
 * Declares then, which takes a converter function and returns its result.
 */
package cz.melranor.pn5.core;

import java.util.function.Function;

public interface Builder {

    public <FROM, TO> TO then(Function<FROM, TO> converter);
}
