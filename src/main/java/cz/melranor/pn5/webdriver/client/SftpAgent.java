/*
 * Declares the SFTP operations a remote driver agent offers: listing, stat, creating and removing
 * directories, renaming, removing files and transfer. Upload takes the content itself, as text or
 * bytes, rather than a local path.
 */
package cz.melranor.pn5.webdriver.client;

import cz.melranor.pn5.core.webdriver.RemoteDriverAgent;

import java.util.List;

public interface SftpAgent extends RemoteDriverAgent {

    void download(String remotePath, String localPath);

    List<String> list(String remotePath);

    String lstat(String remotePath);

    void makeDirectory(String remotePath);

    void rename(String oldName, String newName);

    void remove(String file);

    void removeDirectory(String remotePath);

    void upload(String fileContents, String remotePath);

    void upload(byte[] fileContents, String remotePath);
}
