package cz.melranor.pn5.webdriver.client;

import cz.melranor.pn5.core.webdriver.WebDriverClient;

import java.util.List;

/**
 * Commands for manipulating with files and folders
 */
public interface SftpClient extends WebDriverClient {

    /**
     * Download file
     *
     * @param remotePath Path to file in container/pod
     * @param localPath  Path to file on pc/server
     */
    void download(String remotePath, String localPath);

    /**
     * Get file type
     *
     * @param remotePath Path to file in container/pod
     */
    String getType(String remotePath);

    /**
     * List files and directories
     *
     * @param remotePath Path to file or directory in container/pod
     * @return List of files/directories names
     */
    List<String> list(String remotePath);

    /**
     * Get file status
     *
     * @param remotePath Path to file or directory in container/pod
     */
    String lstat(String remotePath);

    /**
     * Make directory
     *
     * @param remotePath Path to directory that you would like to make
     */
    void makeDirectory(String remotePath);

    /**
     * Rename file or directory
     *
     * @param oldName Old name
     * @param newName New name
     */
    void rename(String oldName, String newName);

    /**
     * Remove file
     *
     * @param remotePath Path to file in container
     */
    void remove(String remotePath);

    /**
     * Remove directory
     *
     * @param remotePath Path to directory in container/pod
     */
    void removeDirectory(String remotePath);

    /**
     * Upload file to pod
     *
     * @param localPath  Path to file on pc/server
     * @param remotePath Path to file in container/pod
     */
    void upload(String localPath, String remotePath);
}
