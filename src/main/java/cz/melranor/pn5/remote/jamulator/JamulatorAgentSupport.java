/*
 * Adds the Jamulator rule commands to a remote WebDriver session and turns each server reply into
 * a JamulatorEditResponse. The base agent registers the two custom endpoints from
 * getAdditionalCommands. createRule and deleteRule each build a JSON parameter map and run it
 * through the base class's driver. They then convert the reply with parseResponse and attach the
 * owning controller to the result. The controller owns this agent for the life of one session.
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

public class JamulatorAgentSupport extends AbstractRemoteDriverAgent implements JamulatorAgent
{

    //commands

    private static final String ADD = "jamulator_add";
    private static final String DELETE = "jamulator_delete";

    /**
     * Command name to endpoint table, built once per class. Both entries are POST routes whose
     * ":sessionId" placeholder is filled with the session id when the command runs.
     */
    private static final Map<String, CommandInfo> ADDITIONAL_COMMANDS;

    static
    {
        ADDITIONAL_COMMANDS = new HashMap<>();
        ADDITIONAL_COMMANDS.put(
            ADD,
            new CommandInfo(
                "/session/:sessionId/pn5-jamulator/addRule",
                HttpMethod.POST
            )
        );
        ADDITIONAL_COMMANDS.put(
            DELETE,
            new CommandInfo(
                "/session/:sessionId/pn5-jamulator/deleteRule",
                HttpMethod.POST
            )
        );
    }

    /**
     * Shared mapper. JavaTimeModule lets java.time fields convert, and ignoring unknown properties
     * keeps extra fields in a server reply from failing the conversion.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().
        registerModule(new JavaTimeModule()).
        configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    JamulatorController jamulatorController;

    public JamulatorAgentSupport(JamulatorController jamulatorController, Map<String, Object> capabilities, String farmUrl)
    {
        super(jamulatorController.getLogger(), jamulatorController.getConfig(), capabilities, farmUrl);

        this.jamulatorController = jamulatorController;

    }

    @Override
    protected Map<String, CommandInfo> getAdditionalCommands()
    {
        return ADDITIONAL_COMMANDS;
    }

    /**
     * The reply value is usually a generic map or list, so it goes to a JSON tree and back to
     * reach the target type. A null result is replaced by a new instance from the public no-arg
     * constructor, so callers never get null; the checked reflection and JSON errors are rethrown
     * unchecked.
     */
    private <T> T parseResponse(Response response, Class<T> clazz)
    {

        if(response == null)
        {
            throw new IllegalStateException("Failed to get a valid response from the remote driver");
        }

        try
        {
            T parsedResponse = MAPPER.treeToValue(
                MAPPER.valueToTree(response.getValue()),
                clazz
            );

            if(parsedResponse == null) {
                parsedResponse = clazz.getConstructor().newInstance();
            }

            return parsedResponse;
        }
        catch(JsonProcessingException | NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e)
        {
            throw new IllegalStateException(e);
        }

    }

    public JamulatorEditResponse createRule(JamulatorRule rule, boolean replaceIfExists)
    {
        // The map is sent as the command's JSON body, so the keys "rule" and "replaceIfExists" are
        // the wire names the server reads.
        Map<String, Object> map = new HashMap<>();
        map.put("rule", rule);
        map.put("replaceIfExists", replaceIfExists);
        Response response = driver.execute(
            ADD,
            map
        );
        JamulatorEditResponse editResponse = parseResponse(
            response,
            JamulatorEditResponse.class
        );
        // Links the reply back to the controller that issued the command.
        editResponse.setJamulatorClient(jamulatorController);
        return editResponse;
    }

    public JamulatorEditResponse deleteRule(String ruleName, boolean ignoreMissing) {
        // Same flow as createRule, but it sends the rule name rather than the rule object, plus
        // the ignoreMissing flag.
        Map<String, Object> map = new HashMap<>();
        map.put("ruleName", ruleName);
        map.put("ignoreMissing", ignoreMissing);
        Response response = driver.execute(
            DELETE,
            map
        );
        JamulatorEditResponse editResponse = parseResponse(
            response,
            JamulatorEditResponse.class
        );
        editResponse.setJamulatorClient(jamulatorController);
        return editResponse;
    }

}
