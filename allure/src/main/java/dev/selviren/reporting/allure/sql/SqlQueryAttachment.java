package dev.selviren.reporting.allure.sql;

import io.qameta.allure.attachment.AttachmentData;

/**
 * An SQL query and its response, rendered by the sql-select and sql-update templates.
 */
public class SqlQueryAttachment implements AttachmentData {
    private final String name;
    private final String query;
    private final String response;

    /**
     * All three values are stored as given. None is checked for null, and the templates read query
     * and response through the getters.
     */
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
