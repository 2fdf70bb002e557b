/*
 * Turns SQL select and update results into Allure attachments rendered through Freemarker
 * templates, one attachment per reported query.
 */
package cz.melranor.pn5.reporting.allure.sql;

import cz.melranor.pn5.remote.sql.SelectResponse;
import cz.melranor.pn5.remote.sql.SqlReporter;
import cz.melranor.pn5.remote.sql.UpdateResponse;

import io.qameta.allure.attachment.DefaultAttachmentProcessor;
import io.qameta.allure.attachment.FreemarkerAttachmentRenderer;

public class SqlAttachmentReporter implements SqlReporter {

    @Override
    public void reportSelect(String query, SelectResponse selectResponse) {
        // Falls back to N/A when the response or its row list is null; otherwise the list's
        // toString becomes the text, so the rows appear in their JSON nodes' string form.
        String response = "N/A";
        if (selectResponse != null && selectResponse.rowsAsListOfJsonNodes() != null) {
            response = selectResponse.rowsAsListOfJsonNodes().toString();
        }
        new DefaultAttachmentProcessor().addAttachment(
                new SqlQueryAttachment("[pn5] SQL Select", query, response),
                new FreemarkerAttachmentRenderer("sql-select.ftl")
        );
    }

    @Override
    public void reportUpdate(String query, UpdateResponse updateResponse) {
        String response = "N/A";
        if (updateResponse != null) {
            // For example, 3 affected rows gives the text 3, while a null response leaves N/A.
            response = String.valueOf(updateResponse.rowsAffected());
        }
        new DefaultAttachmentProcessor().addAttachment(
                new SqlQueryAttachment("[pn5] SQL Update", query, response),
                new FreemarkerAttachmentRenderer("sql-update.ftl")
        );
    }
}
