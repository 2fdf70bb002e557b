/*
 * Builder for data-changing SQL: binding comes from the base class, and execute runs the text
 * through the application's update path.
 */
package cz.melranor.pn5.remote.sql;

public class UpdateQueryBuilder extends BaseQueryBuilder {

    public UpdateQueryBuilder(SqlApplicationSupport application, String query) {
        super(application, query);
    }

    public UpdateResponse execute() {
        return application.update(query);
    }
}
