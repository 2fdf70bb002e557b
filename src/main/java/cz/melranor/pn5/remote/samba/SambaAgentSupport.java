/*
 * Sends Samba file and folder operations to a remote agent as custom Selenium commands and turns
 * each reply into a typed response object. Each public operation builds a map of string
 * parameters, runs one named command through the inherited driver, and hands the raw Response to
 * parseResponse. The command names double as keys into a static route table that
 * getAdditionalCommands supplies. The SambaApplication given to the constructor provides the
 * logger and is attached to every parsed response so that callers can chain further calls.
 */
package cz.melranor.pn5.remote.samba;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import cz.melranor.pn5.PumpoException;
import cz.melranor.pn5.core.LogLevel;
import cz.melranor.pn5.core.Logger;
import cz.melranor.pn5.core.webdriver.AbstractRemoteDriverAgent;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.openqa.selenium.remote.CommandInfo;
import org.openqa.selenium.remote.Response;
import org.openqa.selenium.remote.http.HttpMethod;

/**
 * Standard agent component implementation.
 * Provides direct operations supported by Samba agent.
 *
 * @see RemoteDriverAgent
 */
public class SambaAgentSupport extends AbstractRemoteDriverAgent implements SambaAgent {

    /**
     * Each name is both the key in ADDITIONAL_COMMANDS and the name passed to driver.execute, so
     * the two must stay identical for a command to resolve.
     */
    private static final String CREATE_FOLDER = "samba_create_folder";
    private static final String DELETE_FOLDER = "samba_delete_folder";
    private static final String LIST_FILES = "samba_list_files";
    private static final String WRITE_FILE = "samba_write_file";
    private static final String READ_FILE = "samba_read_file";
    private static final String MOVE_FILE = "samba_move_file";
    private static final String DELETE_FILE = "samba_delete_file";

    /**
     * Maps every command name to a POST route under the session path; the :sessionId placeholder
     * is filled in by Selenium's command layer.
     */
    private static final Map<String, CommandInfo> ADDITIONAL_COMMANDS = new HashMap<>();

    static {
        ADDITIONAL_COMMANDS.put(CREATE_FOLDER, new CommandInfo("/session/:sessionId/samba/create_folder", HttpMethod.POST));
        ADDITIONAL_COMMANDS.put(DELETE_FOLDER, new CommandInfo("/session/:sessionId/samba/delete_folder", HttpMethod.POST));
        ADDITIONAL_COMMANDS.put(LIST_FILES, new CommandInfo("/session/:sessionId/samba/list_files", HttpMethod.POST));
        ADDITIONAL_COMMANDS.put(WRITE_FILE, new CommandInfo("/session/:sessionId/samba/write_file", HttpMethod.POST));
        ADDITIONAL_COMMANDS.put(READ_FILE, new CommandInfo("/session/:sessionId/samba/read_file", HttpMethod.POST));
        ADDITIONAL_COMMANDS.put(MOVE_FILE, new CommandInfo("/session/:sessionId/samba/move_file", HttpMethod.POST));
        ADDITIONAL_COMMANDS.put(DELETE_FILE, new CommandInfo("/session/:sessionId/samba/delete_file", HttpMethod.POST));
    }

    /**
     * Unknown JSON properties are ignored, so extra fields sent by the agent do not break parsing;
     * JavaTimeModule allows java.time fields in the response types.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
        .registerModule(new JavaTimeModule())
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Kept so that parsed responses can return it from andThen() and so that stream errors in
     * writeFile can be logged.
     */
    private final SambaApplication sambaApplication;

    public SambaAgentSupport(SambaApplication sambaApplication, Map<String, Object> capabilities, String farmUrl) {
        super(sambaApplication.getLogger(), capabilities, farmUrl);
        this.sambaApplication = sambaApplication;
    }

    @Override
    protected Map<String, CommandInfo> getAdditionalCommands() {
        return ADDITIONAL_COMMANDS;
    }

    public SambaWriteResponse createFolder(String folder) {
        Map<String, String> params = new HashMap<>();
        // This operation sends the key "folder", while the other folder operations send
        // "pathToFolder"; the key must be the one the agent reads.
        params.put("folder", folder);

        Response response = driver.execute(CREATE_FOLDER, params);
        return parseResponse(response, SambaWriteResponse.class);
    }

    public SambaResponse deleteFolder(String folder, boolean recursive) {
        Map<String, String> params = new HashMap<>();
        params.put("pathToFolder", folder);
        // The parameter map holds only strings, so the flag travels as "true" or "false".
        params.put("recursive", String.valueOf(recursive));

        Response response = driver.execute(DELETE_FOLDER, params);
        return parseResponse(response, SambaResponse.class);
    }

    public SambaListResponse listFiles(String folder) {
        Map<String, String> params = new HashMap<>();
        params.put("pathToFolder", folder);

        Response response = driver.execute(LIST_FILES, params);
        return parseResponse(response, SambaListResponse.class);
    }

    public SambaWriteResponse writeFile(InputStream stream, String fileName) {
        Map<String, String> params = new HashMap<>();
        String fileToString;
        try {
            // The whole stream is read into memory and sent as Base64 text inside the JSON
            // parameters; for example, two bytes encode to four characters, with the last one
            // being '=' padding.
            byte[] bytes = stream.readAllBytes();
            stream.close();
            fileToString = Base64.getEncoder().encodeToString(bytes);
        } catch (IOException e) {
            // The failure is logged before it is rethrown as a PumpoException that wraps the
            // original cause.
            Logger logger = sambaApplication.getLogger();
            String message = "Error reading from provided stream";
            logger.log(LogLevel.ERROR, message);
            logger.log(LogLevel.ERROR, e.getMessage());
            throw new PumpoException(message, e);
        }
        params.put("file", fileToString);
        params.put("fileName", fileName);

        Response response = driver.execute(WRITE_FILE, params);
        return parseResponse(response, SambaWriteResponse.class);
    }

    public SambaReadResponse readFile(String file) {
        Map<String, String> params = new HashMap<>();
        params.put("pathToFile", file);

        Response response = driver.execute(READ_FILE, params);
        return parseResponse(response, SambaReadResponse.class);
    }

    public SambaWriteResponse moveFile(String oldFile, String newFile) {
        Map<String, String> params = new HashMap<>();
        params.put("oldFile", oldFile);
        params.put("newFile", newFile);

        Response response = driver.execute(MOVE_FILE, params);
        return parseResponse(response, SambaWriteResponse.class);
    }

    public SambaResponse deleteFile(String file) {
        Map<String, String> params = new HashMap<>();
        params.put("pathToFile", file);

        Response response = driver.execute(DELETE_FILE, params);
        return parseResponse(response, SambaResponse.class);
    }

    /**
     * Converts the reply value into the requested response type and always returns a non-null
     * object. A null Response fails fast, and JSON or reflection failures are wrapped in
     * IllegalStateException.
     */
    private <T extends SambaResponse> T parseResponse(Response response, Class<T> clazz) {
        if (response == null) {
            throw new IllegalStateException("Failed to get a valid response from the remote driver");
        }
        try {
            // The value is a generic structure of maps and lists, so it is first turned into a
            // JSON tree and then bound to the target class.
            T parsedResponse = MAPPER.treeToValue(MAPPER.valueToTree(response.getValue()), clazz);
            // A null reply value binds to null, so an empty instance is created instead; this
            // requires a public no-argument constructor on every response type.
            if (parsedResponse == null) {
                parsedResponse = clazz.getConstructor().newInstance();
            }
            // Setting the full response and the application lets callers inspect the raw reply and
            // continue with andThen().
            parsedResponse.setFullResponse(response);
            parsedResponse.sambaApplication = sambaApplication;
            return parsedResponse;
        } catch (JsonProcessingException | NoSuchMethodException | InstantiationException | IllegalAccessException |
                 InvocationTargetException e) {
            throw new IllegalStateException(e);
        }
    }

}
