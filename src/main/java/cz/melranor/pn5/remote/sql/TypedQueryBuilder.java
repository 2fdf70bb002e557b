/*
 * Builder that keeps the target row class alongside the query and the shared expectation list, so
 * both row checks and the final result work on deserialised objects. The with and expect methods
 * return this for chaining; expectAny and expectAll add lambdas to the expectation list, and
 * execute converts the Response from doExecute into a list of resultType.
 */
package cz.melranor.pn5.remote.sql;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.assertj.core.api.SoftAssertions;
import org.hamcrest.Matcher;

/**
 * Query builder that has committed to a typed result. {@link #execute()} returns deserialised instances.
 *
 * @param <RESULT> the type each row deserialises into
 */
public class TypedQueryBuilder<RESULT> extends BaseQueryBuilder {

    private final Class<RESULT> resultType;

    public TypedQueryBuilder(SqlApplicationSupport application,
                             String query,
                             List<BiConsumer<Response, SoftAssertions>> expects,
                             Class<RESULT> resultType) {
        super(application, query, expects);
        this.resultType = resultType;
    }

    public TypedQueryBuilder<RESULT> withJdbcParams(Object... params) {
        applyJdbcParams(params);
        return this;
    }

    public TypedQueryBuilder<RESULT> withParam(String name, Object value) {
        applyParam(name, value);
        return this;
    }

    public TypedQueryBuilder<RESULT> expectRowCount(int expected) {
        assertRowCount(expected);
        return this;
    }

    public TypedQueryBuilder<RESULT> expectAnyRowHas(String pointer, Matcher<?> matcher) {
        assertAnyRow(pointer, matcher);
        return this;
    }

    public TypedQueryBuilder<RESULT> expectAllRowsHave(String pointer, Matcher<?> matcher) {
        assertEveryRow(pointer, matcher);
        return this;
    }

    /**
     * Assert that any deserialised row's projected field matches the matcher.
     */
    public <T> TypedQueryBuilder<RESULT> expectAny(Function<RESULT, T> extractor, Matcher<T> matcher) {
        // Only records the check; when invoked with a Response it deserialises all rows again,
        // projects each with the extractor and soft-asserts that at least one value matches.
        expects.add((r, sa) -> sa.assertThat(r.as(resultType).stream()
                .map(extractor)).anyMatch(matcher::matches));
        return this;
    }

    public <T> TypedQueryBuilder<RESULT> expectAll(Function<RESULT, T> extractor, Matcher<T> matcher) {
        // Same as expectAny, but every projected value must match.
        expects.add((r, sa) -> sa.assertThat(r.as(resultType).stream()
                .map(extractor)).allMatch(matcher::matches));
        return this;
    }

    public List<RESULT> execute() {
        // A row that fails to bind throws IllegalArgumentException from Response.as.
        return doExecute().as(resultType);
    }
}
