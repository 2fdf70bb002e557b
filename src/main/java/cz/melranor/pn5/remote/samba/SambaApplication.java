package cz.melranor.pn5.remote.samba;

import cz.melranor.pn5.core.CoreAccessor;
import cz.melranor.pn5.core.EndpointDsl;
import cz.melranor.pn5.core.SessionManager;

import java.io.File;
import java.io.InputStream;

/**
 * Interface for communication with remote proxy agent component dealing with Samba server operations.
 */
public interface SambaApplication
    extends EndpointDsl,
    CoreAccessor,
    SambaDsl,
    SessionManager<SambaApplication> {

    /**
     * Creates a folder (directory) defined by a provided relative path
     * @param path relative path of the new folder
     * @return a SambaWriteResponse representing the response
     */
    SambaWriteResponse createFolder(String path);

    /**
     * Deletes an existing folder (directory) given a relative path
     * @param path relative path of the folder to delete
     * @param recursive whether the deletion is requested as recursive
     * @return a SambaResponse representing the response
     */
    SambaResponse deleteFolder(String path, boolean recursive);

    /**
     * Lists content (files and folders) of a directory defined by a provided relative path
     * @param path relative path to a folder
     * @return a SambaListResponse encapsulating the response
     */
    SambaListResponse listFiles(String path);

    /**
     * Writes a file from local file system to the Samba server under a relative path
     * @param file local file reference
     * @param path relative path to write the file to
     * @return a SambaWriteResponse representing the response
     */
    SambaWriteResponse writeFile(File file, String path);

    /**
     * Writes data read from a stream to the Samba server under a relative path
     * @param stream an input stream to read the file data from
     * @param path relative path to write the file to
     * @return a SambaWriteResponse representing the response
     */
    SambaWriteResponse writeFile(InputStream stream, String path);

    /**
     * Reads a file from the Samba server under a relative path
     * @param path relative path of the file to read
     * @return a SambaReadResponse encapsulating the response
     */
    SambaReadResponse readFile(String path);

    /**
     * Moves a file from a source path to a destination path
     * @param fromPath relative path of the file to move
     * @param toPath relative path of the destination
     * @return a SambaWriteResponse representing the response
     */
    SambaWriteResponse moveFile(String fromPath, String toPath);

    /**
     * Deletes an existing file defined by a relative path
     * @param pathToFile relative path of the file
     * @return a SambaResponse representing the response
     */
    SambaResponse deleteFile(String pathToFile);
}
