package cz.melranor.pn5.remote.sql;

import java.util.List;
import java.util.function.BiConsumer;

import org.assertj.core.api.SoftAssertions;
import org.hamcrest.Matcher;

/**
 * Entry-point builder for a SQL query. Bind params and optional assertions, then either chain
 * {@link #forResult(Class)} to get typed results, or {@link #execute()} for the raw {@link Response}.
 */
public class GenericQueryBuilder extends BaseQueryBuilder {

    public GenericQueryBuilder(SqlApplicationSupport application,
                               String query,
                               List<BiConsumer<Response, SoftAssertions>> expects) {
        super(application, query, expects);
    }

    /**
     * Switch to a typed builder. After this point the executed result deserialises to {@code resultType}.
     */
    public <RESULT> TypedQueryBuilder<RESULT> forResult(Class<RESULT> resultType) {
        // Passes this builder's query and expects list on to the typed builder.
        return new TypedQueryBuilder<>(application, query, expects, resultType);
    }

    /**
     * Each with/expect method returns this builder so calls can be chained before execute.
     */
    public GenericQueryBuilder withJdbcParams(Object... params) {
        applyJdbcParams(params);
        return this;
    }

    public GenericQueryBuilder withParam(String name, Object value) {
        applyParam(name, value);
        return this;
    }

    public GenericQueryBuilder expectRowCount(int expected) {
        assertRowCount(expected);
        return this;
    }

    public GenericQueryBuilder expectAnyRowHas(String pointer, Matcher<?> matcher) {
        assertAnyRow(pointer, matcher);
        return this;
    }

    public GenericQueryBuilder expectAllRowsHave(String pointer, Matcher<?> matcher) {
        assertEveryRow(pointer, matcher);
        return this;
    }

    /**
     * Returns the raw Response without mapping rows to a type; read results with getRows or
     * as(Class).
     */
    public Response execute() {
        return super.doExecute();
    }
}
