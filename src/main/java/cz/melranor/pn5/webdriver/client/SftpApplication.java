/*
 * Declares the session-managed SFTP facade that callers use. It mirrors the agent's operations,
 * except that upload takes a local file path and the implementation reads and sends that file's
 * contents.
 */
package cz.melranor.pn5.webdriver.client;

import cz.melranor.pn5.core.CoreAccessor;
import cz.melranor.pn5.core.SessionManager;

import java.util.List;

public interface SftpApplication extends CoreAccessor, SessionManager<SftpApplication> {

    void download(String remotePath, String localPath);

    List<String> list(String remotePath);

    String lstat(String remotePath);

    void makeDirectory(String remotePath);

    void rename(String oldName, String newName);

    void remove(String file);

    void removeDirectory(String remotePath);

    void upload(String localPath, String remotePath);
}
