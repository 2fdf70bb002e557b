/*
 * Sends rule add and delete requests to a remote driver session as two custom commands and turns
 * each reply into a JamulatorEditResponse. A static block registers both command names with their
 * POST paths, and the getAdditionalCommands override returns that map. createRule and deleteRule
 * each build a parameter map, execute it on the inherited driver, parse the reply value with a
 * shared ObjectMapper, and attach the owning controller so that andThen() on the result can
 * continue the call chain.
 */
package cz.melranor.pn5.remote.jamulator;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import cz.melranor.pn5.core.webdriver.AbstractRemoteDriverAgent;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.openqa.selenium.remote.CommandInfo;
import org.openqa.selenium.remote.Response;
import org.openqa.selenium.remote.http.HttpMethod;

public class JamulatorAgentSupport extends AbstractRemoteDriverAgent implements JamulatorAgent {

  private static final String ADD = "jamulator_add";
  private static final String DELETE = "jamulator_delete";

  private static final Map<String, CommandInfo> ADDITIONAL_COMMANDS = new HashMap<>();
  private static final ObjectMapper MAPPER;

  static {
    ADDITIONAL_COMMANDS.put(ADD,
        new CommandInfo("/session/:sessionId/pn5-jamulator/addRule", HttpMethod.POST));
    ADDITIONAL_COMMANDS.put(DELETE,
        new CommandInfo("/session/:sessionId/pn5-jamulator/deleteRule", HttpMethod.POST));

    // Unknown properties are ignored, so extra fields in a reply do not make parsing fail, and
    // JavaTimeModule lets java.time values be mapped.
    MAPPER = new ObjectMapper()
        .registerModule(new JavaTimeModule())
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
  }

  JamulatorController jamulatorController;

  public JamulatorAgentSupport(JamulatorController jamulatorController, Map<String, Object> capabilities, String farmUrl) {
    super(jamulatorController.getLogger(), capabilities, farmUrl);
    this.jamulatorController = jamulatorController;
  }

  @Override
  protected Map<String, CommandInfo> getAdditionalCommands() {
    return ADDITIONAL_COMMANDS;
  }

  private <T> T parseResponse(Response response, Class<T> clazz) {
    if (response == null) {
      throw new IllegalStateException("Failed to get a valid response from the remote driver");
    }

    try {
      // The round trip through a tree converts whatever untyped value the driver returned,
      // typically a map, into an instance of clazz.
      T parsedResponse = MAPPER.treeToValue(MAPPER.valueToTree(response.getValue()), clazz);
      // A null reply value parses to null, so a default instance is built instead; for
      // JamulatorEditResponse that means success false and message null, which the controller then
      // reports as a failure.
      if (parsedResponse == null) {
        parsedResponse = clazz.getConstructor().newInstance();
      }
      return parsedResponse;
    } catch (JsonProcessingException | NoSuchMethodException | InstantiationException | IllegalAccessException |
             InvocationTargetException e) {
      // JSON and reflection failures are all rethrown unchecked, wrapping the original cause.
      throw new IllegalStateException(e);
    }
  }

  public JamulatorEditResponse createRule(JamulatorRule rule, boolean replaceIfExists) {
    Map<String, Object> map = new HashMap<>();
    map.put("rule", rule);
    map.put("replaceIfExists", replaceIfExists);

    Response response = driver.execute(ADD, map);

    JamulatorEditResponse editResponse = parseResponse(response, JamulatorEditResponse.class);
    // Without this, andThen() on the returned response would give null.
    editResponse.setJamulatorClient(jamulatorController);
    return editResponse;
  }

  public JamulatorEditResponse deleteRule(String ruleName, boolean ignoreMissing) {
    Map<String, Object> map = new HashMap<>();
    map.put("ruleName", ruleName);
    map.put("ignoreMissing", ignoreMissing);

    Response response = driver.execute(DELETE, map);

    JamulatorEditResponse editResponse = parseResponse(response, JamulatorEditResponse.class);
    editResponse.setJamulatorClient(jamulatorController);
    return editResponse;
  }

}
