/*
 * Implements the SFTP operations as custom WebDriver commands sent through the inherited driver.
 * Each method packs its paths and data into a parameter map and executes a named command, which
 * ADDITIONAL_COMMANDS maps to a session-scoped POST endpoint. File contents travel as Base64 text
 * in both directions: download decodes the text and writes it to a local file, and upload encodes
 * bytes before sending them. The list and lstat methods read their result from the response value
 * and throw an AssertionError when it is missing or has the wrong shape.
 */
package cz.melranor.pn5.webdriver.client;

import cz.melranor.pn5.core.webdriver.AbstractRemoteDriverAgent;

import java.io.File;
import java.io.IOException;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.io.FileUtils;
import org.openqa.selenium.remote.CommandInfo;
import org.openqa.selenium.remote.Response;
import org.openqa.selenium.remote.http.HttpMethod;

public class RemoteSftpAgent extends AbstractRemoteDriverAgent implements SftpAgent {

    private static final String DOWNLOAD_COMMAND = "download";
    private static final String GET_TYPE_COMMAND = "get_type";
    private static final String LIST_COMMAND = "ls";
    private static final String LSTAT_COMMAND = "lstat";
    private static final String MKDIR_COMMAND = "mkdir";
    private static final String RENAME_COMMAND = "rename";
    private static final String REMOVE_COMMAND = "rm";
    private static final String REMOVE_DIR_COMMAND = "rmdir";
    private static final String UPLOAD_COMMAND = "upload";

    /**
     * Every command is a POST under the session path, and Selenium's command codec fills in the
     * :sessionId placeholder for the current session.
     */
    private static final Map<String, CommandInfo> ADDITIONAL_COMMANDS = new HashMap<String, CommandInfo>() {{
        put(DOWNLOAD_COMMAND, new CommandInfo("/session/:sessionId/pn5-sftp/download", HttpMethod.POST));
        put(UPLOAD_COMMAND, new CommandInfo("/session/:sessionId/pn5-sftp/upload", HttpMethod.POST));
        put(LIST_COMMAND, new CommandInfo("/session/:sessionId/pn5-sftp/ls", HttpMethod.POST));
        put(LSTAT_COMMAND, new CommandInfo("/session/:sessionId/pn5-sftp/lstat", HttpMethod.POST));
        put(MKDIR_COMMAND, new CommandInfo("/session/:sessionId/pn5-sftp/mkdir", HttpMethod.POST));
        put(RENAME_COMMAND, new CommandInfo("/session/:sessionId/pn5-sftp/rename", HttpMethod.POST));
        put(REMOVE_COMMAND, new CommandInfo("/session/:sessionId/pn5-sftp/rm", HttpMethod.POST));
        put(REMOVE_DIR_COMMAND, new CommandInfo("/session/:sessionId/pn5-sftp/rmdir", HttpMethod.POST));
    }};

    public RemoteSftpAgent(Map<String, Object> capabilities, String farmUrl) {
        super(capabilities, farmUrl);
    }

    protected Map<String, CommandInfo> getAdditionalCommands() {
        return ADDITIONAL_COMMANDS;
    }

    @Override
    public void download(String remotePath, String localPath) {
        // The response value is expected to be the file's Base64 text. Any other type fails the
        // cast with a ClassCastException, and malformed Base64 makes the decoder throw an
        // IllegalArgumentException.
        final Response response = this.driver.execute(DOWNLOAD_COMMAND, Collections.singletonMap("path", remotePath));

        byte[] bytes = Base64.getDecoder().decode((String) response.getValue());

        try {
            // Commons IO creates missing parent directories and overwrites an existing file. An
            // I/O failure is rethrown as an unchecked exception that names the local path.
            FileUtils.writeByteArrayToFile(new File(localPath), bytes);
        } catch (IOException e) {
            throw new IllegalStateException(String.format("Failed to write bytes to file %s", localPath), e);
        }
    }

    @Override
    public List<String> list(String remotePath) {
        final Response response = this.driver.execute(LIST_COMMAND, Collections.singletonMap("path", remotePath));

        // This only checks that the value is a List, so element types are not verified and the
        // cast to List<String> is unchecked. A null value or a non-list such as a map ends in an
        // AssertionError.
        return Optional.ofNullable(response.getValue())
                .filter(List.class::isInstance)
                .map(List.class::cast)
                .orElseThrow(() -> new AssertionError(String.format("expected a list of string but got: '%s'", String.valueOf(response.getValue()))));
    }

    @Override
    public String lstat(String remotePath) {
        final Response response = this.driver.execute(LSTAT_COMMAND, Collections.singletonMap("path", remotePath));

        // Any non-null value is turned into text with toString, so a structured result comes back
        // in its string form; only null fails.
        return Optional.ofNullable(response.getValue())
                .map(Object::toString)
                .orElseThrow(() -> new AssertionError(String.format("expected a list of string but got: '%s'", String.valueOf(response.getValue()))));
    }

    @Override
    public void makeDirectory(String remotePath) {
        this.driver.execute(MKDIR_COMMAND, Collections.singletonMap("path", remotePath));
    }

    @Override
    public void rename(String oldName, String newName) {
        // Rename sends two parameters, oldPath and newPath, so a mutable map is built here instead
        // of singletonMap.
        this.driver.execute(RENAME_COMMAND, new HashMap<String, Object>() {{
            put("oldPath", oldName);
            put("newPath", newName);
        }});
    }

    @Override
    public void remove(String file) {
        this.driver.execute(REMOVE_COMMAND, Collections.singletonMap("path", file));
    }

    @Override
    public void removeDirectory(String remotePath) {
        this.driver.execute(REMOVE_DIR_COMMAND, Collections.singletonMap("path", remotePath));
    }

    @Override
    public void upload(String fileContents, String remotePath) {
        // getBytes() uses the platform default charset, so the bytes sent for non-ASCII text
        // depend on the JVM's settings.
        upload(fileContents.getBytes(), remotePath);
    }

    @Override
    public void upload(byte[] fileContents, String remotePath) {
        // Base64 makes the payload about a third larger, since every 3 bytes become 4 characters.
        // The whole file is held in memory twice, once as bytes and once as text.
        final String encodedString = Base64.getEncoder().encodeToString(fileContents);

        this.driver.execute(UPLOAD_COMMAND, new HashMap<String, Object>() {{
            put("path", remotePath);
            put("contents", encodedString);
        }});
    }
}
