/*
 * Turns a raw remote driver response into a row count, a list of JSON rows keyed by column name
 * and an optional error text, all computed once in the constructor. Rows can then be mapped to any
 * class through the shared mapper.
 */
package cz.melranor.pn5.remote.sql;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.StreamSupport;

public class Response {

    /**
     * Unknown properties are ignored so a row may carry columns the target class lacks, and the
     * time module lets rows fill java.time fields.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final org.openqa.selenium.remote.Response delegate;
    private final long count;
    private final List<JsonNode> rows;
    private final String error;

    Response(org.openqa.selenium.remote.Response delegate) {
        this.delegate = delegate;
        JsonNode json = MAPPER.valueToTree(delegate);
        // A missing num_rows path yields a missing node, whose asLong is 0.
        count = json.at("/value/body/num_rows").asLong();
        rows = toRows(delegate);
        // Error text is kept only for an empty result whose value is a plain string rather than an
        // object; otherwise it stays null.
        error = count == 0
                && json.get("value").isTextual()
                ? json.get("value").asText()
                : null;
    }

    private List<JsonNode> toRows(org.openqa.selenium.remote.Response delegate) {
        List<String> columns = StreamSupport.stream(MAPPER.valueToTree(delegate).at("/value/body/columns").spliterator(), false)
                .map(JsonNode::textValue)
                .collect(Collectors.toList());
        // Each row is zipped with the column list by index, e.g. columns ["id","name"] and row
        // [7,"a"] give {"id":7,"name":"a"}; duplicate column names make toMap throw
        // IllegalStateException.
        return StreamSupport.stream(MAPPER.valueToTree(delegate).at("/value/body/rows").spliterator(), false)
                .map(r -> IntStream.range(0, columns.size())
                        .boxed()
                        .collect(Collectors.collectingAndThen(Collectors.toMap(columns::get, r::get),
                                m -> new ObjectNode(JsonNodeFactory.instance, m))))
                .collect(Collectors.toList());
    }

    public <RESULT> List<RESULT> as(Class<RESULT> resultType) {
        return rows.stream()
                .map(j -> {
                    try {
                        return MAPPER.treeToValue(j, resultType);
                    } catch (JsonProcessingException e) {
                        // One row that cannot be bound fails the whole conversion.
                        throw new IllegalArgumentException(e);
                    }
                })
                .collect(Collectors.toList());
    }

    public long getCount() {
        return count;
    }

    public List<JsonNode> getRows() {
        return rows;
    }

    public String getError() {
        return error;
    }
}
