/*
 * Runs REST calls as custom remote-driver commands: each verb has a command name mapped to a
 * session-scoped endpoint, and all of them are sent to the driver as HTTP POST. A verb method puts
 * the target URL, the headers and, for PATCH, POST and PUT, the payload into the command
 * parameters. It then executes the command on the inherited driver and wraps the result in a
 * RestResponse.
 */
package cz.melranor.pn5.remote.rest;

import cz.melranor.pn5.core.webdriver.AbstractRemoteDriverAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.openqa.selenium.remote.CommandInfo;
import org.openqa.selenium.remote.http.HttpMethod;

import static java.lang.String.format;

public class RemoteRestAgent extends AbstractRemoteDriverAgent implements RestAgent {

    private static final String DELETE_COMMAND = "rest_delete";
    private static final String GET_COMMAND = "rest_get";
    private static final String PATCH_COMMAND = "rest_patch";
    private static final String POST_COMMAND = "rest_post";
    private static final String PUT_COMMAND = "rest_put";

    /**
     * Double-brace initialisation creates an anonymous HashMap subclass, hence the serial warning
     * suppression; one map is shared by all instances and handed out through
     * getAdditionalCommands.
     */
    @SuppressWarnings("serial")
    private static final Map<String, CommandInfo> ADDITIONAL_COMMANDS = new HashMap<String, CommandInfo>() {{
        // The :sessionId segment is filled in by Selenium's command encoding with the current
        // session id, and the verb travels in the command name rather than the HTTP method.
        put(DELETE_COMMAND, new CommandInfo("/session/:sessionId/pn5-rest/delete", HttpMethod.POST));
        put(GET_COMMAND, new CommandInfo("/session/:sessionId/pn5-rest/get", HttpMethod.POST));
        put(PATCH_COMMAND, new CommandInfo("/session/:sessionId/pn5-rest/patch", HttpMethod.POST));
        put(POST_COMMAND, new CommandInfo("/session/:sessionId/pn5-rest/post", HttpMethod.POST));
        put(PUT_COMMAND, new CommandInfo("/session/:sessionId/pn5-rest/put", HttpMethod.POST));
    }};

    public RemoteRestAgent(Map<String, Object> capabilities, String farmUrl) {
        super(capabilities, farmUrl);
    }

    @Override
    protected Map<String, CommandInfo> getAdditionalCommands() {
        return ADDITIONAL_COMMANDS;
    }

    @Override
    public Response delete(String url, Map<String, Object> headers) {
        // A null result from execute leaves the Optional empty and ends in IllegalStateException
        // naming the verb and URL; otherwise the raw response becomes a RestResponse.
        return Optional.ofNullable(driver.execute(DELETE_COMMAND, new HashMap<String, Object>() {{
            put("url", url);
            put("headers", headers);
        }}))
                       .map(RestResponse::new)
                       .orElseThrow(() -> new IllegalStateException(format("Failed to make DELETE request '%s'", url)));
    }

    @Override
    public Response get(String url, Map<String, Object> headers) {
        return Optional.ofNullable(driver.execute(GET_COMMAND, new HashMap<String, Object>() {{
            put("url", url);
            put("headers", headers);
        }}))
                       .map(RestResponse::new)
                       .orElseThrow(() -> new IllegalStateException(format("Failed to make GET request '%s'", url)));
    }

    @Override
    public Response patch(String url, Object payload, Map<String, Object> headers) {
        return Optional.ofNullable(driver.execute(PATCH_COMMAND, new HashMap<String, Object>() {{
            put("url", url);
            // The payload is put as the same object it was given; the builder in
            // RestApplicationSupport supplies a string.
            put("headers", headers);
            put("payload", payload);
        }}))
                       .map(RestResponse::new)
                       .orElseThrow(() -> new IllegalStateException(format("Failed to make PATCH request '%s'", url)));
    }

    @Override
    public Response post(String url, Object payload, Map<String, Object> headers) {
        return Optional.ofNullable(driver.execute(POST_COMMAND, new HashMap<String, Object>() {{
            put("url", url);
            put("headers", headers);
            put("payload", payload);
        }}))
                       .map(RestResponse::new)
                       .orElseThrow(() -> new IllegalStateException(format("Failed to make POST request '%s'", url)));
    }

    @Override
    public Response put(String url, Object payload, Map<String, Object> headers) {
        return Optional.ofNullable(driver.execute(PUT_COMMAND, new HashMap<String, Object>() {{
            // Inside the anonymous map, put resolves to HashMap.put rather than this agent's put
            // method, because the innermost class declaring that name wins.
            put("url", url);
            put("headers", headers);
            put("payload", payload);
        }}))
                       .map(RestResponse::new)
                       .orElseThrow(() -> new IllegalStateException(format("Failed to make PUT request '%s'", url)));
    }
}
