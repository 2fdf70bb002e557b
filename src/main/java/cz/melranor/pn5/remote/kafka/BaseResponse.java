/*
 * Base type that holds a Selenium Response, a message and a KafkaApplication, which andThen
 * returns so calls can continue on it.
 */
package cz.melranor.pn5.remote.kafka;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import org.openqa.selenium.remote.Response;

public class BaseResponse {

    /**
     * Shared by every instance; unknown JSON properties are ignored rather than failing, and
     * JavaTimeModule handles java.time types.
     */
    protected static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    protected KafkaApplication kafkaApplication;

    public Response fullResponse;

    protected String message;

    protected void setFullResponse(Response response) {
        this.fullResponse = response;
    }

    public KafkaApplication andThen() {
        return kafkaApplication;
    }

}
