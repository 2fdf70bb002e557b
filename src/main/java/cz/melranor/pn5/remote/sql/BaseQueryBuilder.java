/*
 * Holds SQL text that subclasses edit in place before it runs. Each positional '?' takes the
 * string form of the next value in order, and each #{name} marker takes one value.
 */
package cz.melranor.pn5.remote.sql;

import java.util.Arrays;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class BaseQueryBuilder {

    protected final SqlApplicationSupport application;
    protected String query;

    public BaseQueryBuilder(SqlApplicationSupport application, String query) {
        this.application = application;
        this.query = query;
    }

    protected void applyJdbcParams(Object[] params) {
        // One pass over the query, so a '?' inside a bound value is not taken for a later placeholder.
        Iterator<Object> values = Arrays.asList(params).iterator();
        // Extra '?' marks beyond the values stay as they are, and extra values are dropped. For
        // example, 'a=? and b=?' with (1) gives 'a=1 and b=?'.
        query = Pattern.compile("\\?").matcher(query)
                .replaceAll(m -> values.hasNext() ? Matcher.quoteReplacement(String.valueOf(values.next())) : "?");
    }

    protected void applyParam(String placeholder, Object value) {
        // Every #{placeholder} occurrence is replaced, and quoteReplacement keeps any '$' or '\'
        // in the value literal.
        query = query.replaceAll("#\\{" + placeholder + "\\}", Matcher.quoteReplacement(String.valueOf(value)));
    }
}
