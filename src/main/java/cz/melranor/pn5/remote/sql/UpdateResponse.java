/*
 * Result of a data-changing statement: when the full driver response is set, it reads the affected
 * row count, which tests can then read or assert.
 */
package cz.melranor.pn5.remote.sql;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import cz.melranor.pn5.core.util.Asserts;

import org.openqa.selenium.remote.Response;

public class UpdateResponse extends SqlResponse {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private long rowsAffected;

    @Override
    protected void setFullResponse(Response response) {
        this.fullResponse = response;
        JsonNode json = MAPPER.valueToTree(response);
        // If affectedCount is missing, asLong gives 0.
        rowsAffected = json.at("/value/affectedCount").asLong();
    }

    /**
     * Shares its name with the SELECT check but compares the affected count.
     */
    public UpdateResponse assertThatRowCountIs(long expectedRowCount) {
        Asserts.assertEquals(expectedRowCount, this.rowsAffected, "rows affected");
        return this;
    }

    public long rowsAffected() {
        return this.rowsAffected;
    }
}
