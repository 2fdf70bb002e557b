/*
 * Jackson deserializers for java.sql.Time, Date and Timestamp fields. Each one reads the value as
 * a JSON object and takes the text of its first field. Time-of-day text is parsed through
 * LocalTime, and date and timestamp text is parsed as an ISO instant.
 */
package cz.melranor.pn5.remote.sql;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

public class TimeDeserializers {

    public static class TimeDeserializer extends JsonDeserializer<Time> {

        @Override
        public Time deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
            String input = getInput(jsonParser);
            // Expects text such as 13:05:30, and Time.valueOf drops any fraction of a second.
            return Time.valueOf(LocalTime.parse(input));
        }
    }

    public static class DateDeserializer extends JsonDeserializer<java.sql.Date> {

        @Override
        public java.sql.Date deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
            String input = getInput(jsonParser);
            // Needs a full instant ending in an offset such as Z, not a bare date; the epoch
            // milliseconds are kept as they are.
            return new java.sql.Date(getDate(input).getTime());
        }
    }

    public static class TimestampDeserializer extends JsonDeserializer<Timestamp> {

        @Override
        public Timestamp deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
            String input = getInput(jsonParser);
            return new Timestamp(getDate(input).getTime());
        }
    }

    public static Date getDate(String input) {
        // ISO_INSTANT throws DateTimeParseException on text without a time and offset.
        return Date.from(Instant.from(DateTimeFormatter.ISO_INSTANT.parse(input)));
    }

    public static String getInput(JsonParser jsonParser) throws IOException {
        // A value that is not a JSON object fails the cast to ObjectNode, and an object with no
        // fields makes next() throw NoSuchElementException. Only the first field is read.
        ObjectNode node = jsonParser.readValueAsTree();
        return node.elements().next().asText();
    }
}
