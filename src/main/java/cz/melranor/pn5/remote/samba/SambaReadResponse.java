package cz.melranor.pn5.remote.samba;

/**
 * Reply to a file read: the file's bytes, sent Base64-encoded and decoded on mapping.
 */
public class SambaReadResponse extends SambaResponse {

    public byte[] file;
}
