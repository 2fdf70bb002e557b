/*
 * Wraps the reply to a SELECT sent through the remote driver. When the full driver response is
 * set, it reads the reported row count and turns the column-name list and positional row arrays
 * into one JSON object per row, keyed by column name. Tests can then assert the count or map each
 * row object onto a class. SQL date, time and timestamp fields in that class are read by the
 * TimeDeserializers classes.
 */
package cz.melranor.pn5.remote.sql;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import cz.melranor.pn5.core.util.Asserts;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.StreamSupport;

import org.openqa.selenium.remote.Response;

public class SelectResponse extends SqlResponse {

    /**
     * The shared mapper ignores row fields the target class lacks and decodes java.sql.Date, Time
     * and Timestamp through TimeDeserializers, on top of the java.time support.
     */
    private static final ObjectMapper MAPPER;
    static {
        MAPPER = new ObjectMapper();
        JavaTimeModule javaTimeModule = new JavaTimeModule();
        javaTimeModule.addDeserializer(Date.class, new TimeDeserializers.DateDeserializer());
        javaTimeModule.addDeserializer(Time.class, new TimeDeserializers.TimeDeserializer());
        javaTimeModule.addDeserializer(Timestamp.class, new TimeDeserializers.TimestampDeserializer());
        MAPPER
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .registerModule(javaTimeModule);
    }

    private long rowCount;

    private List<JsonNode> rows;

    @Override
    protected void setFullResponse(Response response) {
        fullResponse = response;
        JsonNode json = MAPPER.valueToTree(response);
        // If num_rows is missing, at() gives a missing node and asLong gives 0, not an error.
        rowCount = json.at("/value/body/num_rows").asLong();
        rows = toRows(response);
    }

    private List<JsonNode> toRows(Response response) {
        // Column names keep server order, so index i names the i-th value of each row array.
        List<String> columns = StreamSupport.stream(MAPPER.valueToTree(response).at("/value/body/columns").spliterator(), false)
                .map(JsonNode::textValue)
                .collect(Collectors.toList());

        // For columns [id, name] and row [7, "x"], this builds {"id":7,"name":"x"}. toMap throws
        // IllegalStateException on duplicate column names. A row shorter than the column list
        // makes r::get return null, which toMap rejects with NullPointerException.
        return StreamSupport.stream(MAPPER.valueToTree(response).at("/value/body/rows").spliterator(), false)
                .map(r -> IntStream.range(0, columns.size())
                        .boxed()
                        .collect(Collectors.collectingAndThen(Collectors.toMap(columns::get, r::get), m -> new ObjectNode(JsonNodeFactory.instance, m))))
                .collect(Collectors.toList());
    }

    /**
     * Compares against num_rows from the reply, not against the size of the parsed row list.
     */
    public SelectResponse assertThatRowCountIs(long expectedRowCount) {
        Asserts.assertEquals(expectedRowCount, this.rowCount, "rows");
        return this;
    }

    /**
     * Any row the mapper cannot convert aborts the whole list with an IllegalArgumentException
     * that wraps the Jackson error.
     */
    public <PoJo> List<PoJo> rowsAsListOf(Class<PoJo> pojoClass) {
        return rows.stream()
                .map(row -> {
                    try {
                        return MAPPER.treeToValue(row, pojoClass);
                    } catch (JsonProcessingException e) {
                        throw new IllegalArgumentException(e);
                    }
                })
                .collect(Collectors.toList());
    }

    public long rowCount() {
        return this.rowCount;
    }
    
    public List<JsonNode> rowsAsListOfJsonNodes() {
        // Returns the stored list itself, not a copy.
        return this.rows;
    }
}
