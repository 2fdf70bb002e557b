/*
 * Runs file operations on a remote container as custom WebDriver commands: each SftpClient method
 * sends a named command through the inherited driver, passing the path and other arguments as
 * parameters, and turns the response value into a Java result or prints it. The shared command
 * table maps each name to a session-scoped route and an HTTP method. File contents travel as
 * Base64 text in both directions. createProxy builds a new client and hides it behind a dynamic
 * proxy of an interface that extends SftpClient.
 */
package cz.melranor.pn5.webdriver.client;

import cz.melranor.pn5.core.Core;
import cz.melranor.pn5.core.webdriver.RemoteWebDriverClient;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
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

public class RemoteSftpClient extends RemoteWebDriverClient implements SftpClient {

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
     * Double-brace initialisation makes an anonymous HashMap subclass. Routes holding :path take
     * that segment from the "path" parameter. The POST routes (mkdir, rename, upload) have no
     * placeholder, so their parameters go in the request body.
     */
    private static final Map<String, CommandInfo> ADDITIONAL_COMMANDS = new HashMap<>() {{
        put(DOWNLOAD_COMMAND, new CommandInfo("/session/:sessionId/pn5-sftp/download/:path", HttpMethod.GET));
        put(GET_TYPE_COMMAND, new CommandInfo("/session/:sessionId/pn5-sftp/get_type/:path", HttpMethod.GET));
        put(LIST_COMMAND, new CommandInfo("/session/:sessionId/pn5-sftp/ls/:path", HttpMethod.GET));
        put(LSTAT_COMMAND, new CommandInfo("/session/:sessionId/pn5-sftp/lstat/:path", HttpMethod.GET));
        put(MKDIR_COMMAND, new CommandInfo("/session/:sessionId/pn5-sftp/mkdir", HttpMethod.POST));
        put(RENAME_COMMAND, new CommandInfo("/session/:sessionId/pn5-sftp/rename", HttpMethod.POST));
        put(REMOVE_COMMAND, new CommandInfo("/session/:sessionId/pn5-sftp/rm/:path", HttpMethod.DELETE));
        put(REMOVE_DIR_COMMAND, new CommandInfo("/session/:sessionId/pn5-sftp/rmdir/:path", HttpMethod.DELETE));
        put(UPLOAD_COMMAND, new CommandInfo("/session/:sessionId/pn5-sftp/upload", HttpMethod.POST));
    }};

    public RemoteSftpClient(Map<String, Object> capabilities, Core core) {
        super(capabilities, core);
    }

    /**
     * Returns the command table, whose keys are the command names passed to driver.execute below;
     * a name missing from it has no route.
     */
    protected Map<String, CommandInfo> getAdditionalCommands() {
        return ADDITIONAL_COMMANDS;
    }

    @Override
    public void download(String remotePath, String localPath) {
        // The response value must be a Base64 String: a non-String value fails the cast, and
        // malformed text makes decode throw IllegalArgumentException; for example "aGk=" decodes
        // to the 2 bytes of "hi".
        Response response = driver.execute(DOWNLOAD_COMMAND, Collections.singletonMap("path", remotePath));
        byte[] bytes = Base64.getDecoder().decode((String) response.getValue());
        try {
            // Commons IO creates missing parent directories and replaces any existing file at
            // localPath.
            FileUtils.writeByteArrayToFile(new File(localPath), bytes);
        } catch (IOException e) {
            throw new IllegalStateException(String.format("Failed to write bytes to file %s", localPath), e);
        }
    }

    @Override
    public String getType(String remotePath) {
        Response response = driver.execute(GET_TYPE_COMMAND, Collections.singletonMap("path", remotePath));
        // Only a null value raises the AssertionError; any other value is returned as its
        // toString, so the text is not checked to be 'file' or 'directory'.
        return Optional.ofNullable(response.getValue())
                .map(Object::toString)
                .orElseThrow(() -> new AssertionError(String.format("expected 'file' or 'directory' but got: '%s'", String.valueOf(response.getValue()))));
    }

    @Override
    public List<String> list(String remotePath) {
        Response response = driver.execute(LIST_COMMAND, Collections.singletonMap("path", remotePath));
        // Only checks that the value is a List; its elements are not checked to be strings.
        return Optional.ofNullable(response.getValue())
                .filter(List.class::isInstance)
                .map(List.class::cast)
                .orElseThrow(() -> new AssertionError(String.format("expected a list of string but got: '%s'", String.valueOf(response.getValue()))));
    }

    @Override
    public String lstat(String remotePath) {
        Response response = driver.execute(LSTAT_COMMAND, Collections.singletonMap("path", remotePath));
        // Same handling as getType: any non-null value comes back as text.
        return Optional.ofNullable(response.getValue())
                .map(Object::toString)
                .orElseThrow(() -> new AssertionError(String.format("expected a list of string but got: '%s'", String.valueOf(response.getValue()))));
    }

    @Override
    public void makeDirectory(String remotePath) {
        // The result is printed, not returned; the path travels in the body because this route has
        // no :path segment.
        Response response = driver.execute(MKDIR_COMMAND, Collections.singletonMap("path", remotePath));
        System.out.println(response.getValue());
    }

    @Override
    public void rename(String oldName, String newName) {
        // Both names go in the POST body, since the rename route has no placeholders.
        Response response = driver.execute(RENAME_COMMAND, new HashMap<String, Object>() {{
            put("oldName", oldName);
            put("newName", newName);
        }});
        System.out.println(response.getValue());
    }

    @Override
    public void remove(String file) {
        // The result is printed, not returned.
        Response response = driver.execute(REMOVE_COMMAND, Collections.singletonMap("path", file));
        System.out.println(response.getValue());
    }

    @Override
    public void removeDirectory(String remotePath) {
        Response response = driver.execute(REMOVE_DIR_COMMAND, Collections.singletonMap("path", remotePath));
        System.out.println(response.getValue());
    }

    @Override
    public void upload(String localPath, String remotePath) {
        try {
            // The whole file is read into memory before encoding, and Base64 grows it by a third:
            // 3 bytes become 4 characters.
            byte[] fileContent = FileUtils.readFileToByteArray(new File(localPath));
            String encodedString = Base64.getEncoder().encodeToString(fileContent);

            // The response is discarded, so upload returns nothing from the remote side.
            driver.execute(UPLOAD_COMMAND, new HashMap<String, Object>() {{
                put("path", remotePath);
                put("contents", encodedString);
            }});

        } catch (IOException e) {
            throw new IllegalStateException(String.format("Failed to read file %s", localPath), e);
        }

    }

    /**
     * Proxy.newProxyInstance accepts only interfaces, so the first check gives a clearer error.
     * The second check ensures the proxy type extends SftpClient. Each call builds a fresh
     * RemoteSftpClient for the handler, and the cast to CLIENT is unchecked.
     */
    protected static <CLIENT extends SftpClient> CLIENT createProxy(Class<CLIENT> type, Map<String, Object> capabilities, Core core) {
        if (!type.isInterface()) {
            throw new IllegalArgumentException(String.format("proxy type must be an interface but was %s", type.getSimpleName()));
        }

        if (!SftpClient.class.isAssignableFrom(type)) {
            throw new IllegalArgumentException("proxy type must extend SftpClient");
        }

        return (CLIENT) Proxy.newProxyInstance(
                RemoteSftpClient.class.getClassLoader(),
                new Class[]{type},
                new ClientProxyInvocationHandler(new RemoteSftpClient(capabilities, core))
        );
    }
}
