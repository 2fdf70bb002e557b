package cz.melranor.pn5.remote.samba;

import java.util.List;

/**
 * Reply to a folder listing: the names of the files and folders in it.
 */
public class SambaListResponse extends SambaResponse {

    public List<String> files;
}
