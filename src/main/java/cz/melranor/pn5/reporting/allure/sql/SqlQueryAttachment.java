/*
 * Holds one SQL attachment as three fixed strings: the name is returned through AttachmentData,
 * and the query and response getters supply the values the template shows.
 */
package cz.melranor.pn5.reporting.allure.sql;

import io.qameta.allure.attachment.AttachmentData;

/**
 * One SQL query and the response it got, rendered by tpl/sql-select.ftl or tpl/sql-update.ftl.
 */
public class SqlQueryAttachment implements AttachmentData {

    private final String name;
    private final String query;
    /**
     * The response arrives already rendered as a string, and this class does no formatting of it.
     */
    private final String response;

    public SqlQueryAttachment(String name, String query, String response) {
        this.name = name;
        this.query = query;
        this.response = response;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getQuery() {
        return query;
    }

    public String getResponse() {
        return response;
    }
}
