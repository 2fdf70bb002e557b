/*
 * Wraps a RemoteSftpAgent in the session lifecycle of ApplicationSupport and forwards each SFTP
 * call to it. Starting a session first calls closeSession and then builds a fresh agent from the
 * stored capabilities and driver URL. Closing hands the agent to attemptClosingSession and clears
 * the field. Upload reads the whole local file into memory before passing its bytes to the agent.
 */
package cz.melranor.pn5.webdriver.client;

import cz.melranor.pn5.core.CoreAccessor;
import cz.melranor.pn5.core.SessionManager;
import cz.melranor.pn5.core.webdriver.ApplicationSupport;
import cz.melranor.pn5.core.webdriver.RemoteDriverAgent;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class SftpApplicationSupport extends ApplicationSupport<SftpApplication> implements SftpApplication, SessionManager<SftpApplication> {

    /**
     * This is null before the first session start and after a close, and any SFTP call made then
     * fails with a NullPointerException.
     */
    private SftpAgent agent;

    public SftpApplicationSupport(CoreAccessor core, String driverUrl, Map<String, Object> capabilities) {
        super(core, driverUrl, capabilities);
    }

    protected void startSessionImplementation() {
        closeSession();

        this.agent = newAgent();
    }

    @Override
    public RemoteSftpAgent newAgent() {
        return new RemoteSftpAgent(this.capabilities, this.driverUrl);
    }

    public RemoteDriverAgent agent() {
        return this.agent;
    }

    protected void closeSessionImplementation() {
        // The null check makes a repeated close, or a close before any start, do nothing.
        if (this.agent != null) {
            attemptClosingSession(agent);
            agent = null;
        }
    }

    @Override
    public void download(String remotePath, String localPath) {
        this.agent.download(remotePath, localPath);
    }

    @Override
    public List<String> list(String remotePath) {
        return this.agent.list(remotePath);
    }

    @Override
    public String lstat(String remotePath) {
        return this.agent.lstat(remotePath);
    }

    @Override
    public void makeDirectory(String remotePath) {
        this.agent.makeDirectory(remotePath);
    }

    @Override
    public void rename(String oldName, String newName) {
        this.agent.rename(oldName, newName);
    }

    @Override
    public void remove(String file) {
        this.agent.remove(file);
    }

    @Override
    public void removeDirectory(String remotePath) {
        this.agent.removeDirectory(remotePath);
    }

    /**
     * Sends the bytes of the local file at localPath.
     */
    @Override
    public void upload(String localPath, String remotePath) {
        try {
            // If the file is missing or unreadable, an IllegalStateException naming the path is
            // thrown and nothing is sent.
            this.agent.upload(FileUtils.readFileToByteArray(new File(localPath)), remotePath);
        } catch (IOException e) {
            throw new IllegalStateException(String.format("Failed to read file %s", localPath), e);
        }
    }
}
