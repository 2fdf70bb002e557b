/*
 * Fluent builder for a SELECT: it binds values into the inherited text, then execute passes the
 * final text to the application, which runs it in its session.
 */
package cz.melranor.pn5.remote.sql;

public class SelectQueryBuilder extends BaseQueryBuilder {

    public SelectQueryBuilder(SqlApplicationSupport application, String query) {
        super(application, query);
    }

    public SelectQueryBuilder withJdbcParams(Object... params) {
        applyJdbcParams(params);
        return this;
    }

    public SelectQueryBuilder withParam(String placeholder, Object value) {
        applyParam(placeholder, value);
        return this;
    }

    /**
     * Binding calls must come first, because the text is sent exactly as it stands at this point.
     */
    public SelectResponse execute() {
        return application.query(query);
    }
}
