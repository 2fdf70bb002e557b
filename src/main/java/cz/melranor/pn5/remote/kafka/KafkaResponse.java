/*
 * Wraps a raw remote Response and links back to the application for chaining.
 */
package cz.melranor.pn5.remote.kafka;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import org.openqa.selenium.remote.Response;

public class KafkaResponse {
  /**
   * Shared mapper that ignores unknown JSON properties and handles java.time values.
   */
  protected static final ObjectMapper MAPPER =
      new ObjectMapper().registerModule(new JavaTimeModule()).configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
  protected KafkaApplication kafkaApplication;
  public Response fullResponse;

  public KafkaResponse() {
  }

  protected void setFullResponse(Response fullResponse) {
    this.fullResponse = fullResponse;
  }

  /**
   * Returns the stored application, null until assigned, to continue a fluent chain.
   */
  public KafkaApplication andThen() {
    return kafkaApplication;
  }
}
