/*
 * Turns SQL select and update results into Allure attachments rendered with Freemarker templates,
 * one attachment per call. Each method builds a text response, with "N/A" as the fallback, wraps
 * the query and response in a SqlQueryAttachment and hands it to a new DefaultAttachmentProcessor.
 */
package dev.selviren.reporting.allure.sql;

import dev.selviren.remote.sql.SelectResponse;
import dev.selviren.remote.sql.SqlReporter;
import dev.selviren.remote.sql.UpdateResponse;

import io.qameta.allure.attachment.DefaultAttachmentProcessor;
import io.qameta.allure.attachment.FreemarkerAttachmentRenderer;

public class SqlAttachmentReporter implements SqlReporter {
    @Override
    public void reportSelect(String query, SelectResponse selectResponse) {
        // Stays "N/A" when either the response or its row list is null; otherwise it holds the
        // toString of the row list.
        String response = "N/A";
        if (selectResponse != null && selectResponse.rowsAsListOfJsonNodes() != null) {
            response = selectResponse.rowsAsListOfJsonNodes().toString();
        }
        new DefaultAttachmentProcessor().addAttachment(
                new SqlQueryAttachment("[pn5] SQL Select", query, response),
                new FreemarkerAttachmentRenderer("sql-select.ftl"));
    }

    @Override
    public void reportUpdate(String query, UpdateResponse updateResponse) {
        String response = "N/A";
        if (updateResponse != null) {
            // The affected-row count is turned into text, so 3 becomes "3".
            response = String.valueOf(updateResponse.rowsAffected());
        }
        new DefaultAttachmentProcessor().addAttachment(
                new SqlQueryAttachment("[pn5] SQL Update", query, response),
                new FreemarkerAttachmentRenderer("sql-update.ftl"));
    }
}
