/*
 * Gives the Samba file and folder operations a session lifecycle built on ApplicationSupport. The
 * start hook stores a fresh SambaAgentSupport in the agent field, and the close hook hands that
 * agent to attemptClosingSession and then clears the field. Each operation calls
 * checkSessionStarted and then forwards its arguments to the stored agent, returning the agent's
 * response unchanged.
 */
package cz.melranor.pn5.remote.samba;

import cz.melranor.pn5.PumpoException;
import cz.melranor.pn5.core.CoreAccessor;
import cz.melranor.pn5.core.webdriver.ApplicationSupport;
import cz.melranor.pn5.core.webdriver.RemoteDriverAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Map;

/**
 * Samba application that creates one agent per session and delegates every call to it after
 * checking that a session is open.
 */
public class SambaApplicationSupport extends ApplicationSupport<SambaApplication> implements SambaApplication {

    /**
     * Null before the start hook runs and again after the close hook, so each operation below must
     * pass checkSessionStarted before it touches this field.
     */
    protected SambaAgentSupport agent;

    public SambaApplicationSupport(CoreAccessor core, String driverUrl, Map<String, Object> capabilities) {
        super(core, driverUrl, capabilities);
    }

    @Override
    protected void startSessionImplementation() {
        agent = newAgent();
    }

    @Override
    public SambaAgentSupport newAgent() {
        // Builds a new agent on every call from this application, its capabilities and its driver
        // URL. Only the agent stored by startSessionImplementation is closed by the close hook.
        return new SambaAgentSupport(this, capabilities, driverUrl);
    }

    @Override
    public RemoteDriverAgent agent() {
        // Returns the current session's agent, or null when no session is open.
        return agent;
    }

    @Override
    protected void closeSessionImplementation() {
        // The null check makes a close with no open session, or a second close, do nothing.
        if (agent != null) {
            attemptClosingSession(agent);
            agent = null;
        }
    }

    @Override
    public SambaWriteResponse createFolder(String path) {
        // Every operation follows this order: the session check comes before the delegation
        // because the agent field is null outside a session.
        checkSessionStarted();
        return agent.createFolder(path);
    }

    @Override
    public SambaResponse deleteFolder(String path, boolean recursive) {
        checkSessionStarted();
        return agent.deleteFolder(path, recursive);
    }

    @Override
    public SambaListResponse listFiles(String path) {
        checkSessionStarted();
        return agent.listFiles(path);
    }

    @Override
    public SambaWriteResponse writeFile(File file, String path) {
        checkSessionStarted();
        try {
            // The agent reads the stream to its end and closes it.
            return agent.writeFile(new FileInputStream(file), path);
        } catch (FileNotFoundException e) {
            // A file that is missing or cannot be opened fails here, before the agent is called,
            // as a PumpoException that names the file.
            throw new PumpoException("Cannot read file " + file, e);
        }
    }

    @Override
    public SambaWriteResponse writeFile(InputStream stream, String path) {
        checkSessionStarted();
        return agent.writeFile(stream, path);
    }

    @Override
    public SambaReadResponse readFile(String path) {
        checkSessionStarted();
        return agent.readFile(path);
    }

    @Override
    public SambaWriteResponse moveFile(String fromPath, String toPath) {
        checkSessionStarted();
        return agent.moveFile(fromPath, toPath);
    }

    @Override
    public SambaResponse deleteFile(String pathToFile) {
        checkSessionStarted();
        return agent.deleteFile(pathToFile);
    }
}
