package cz.melranor.pn5.remote.samba;

/**
 * Reply to a call that creates or changes a file or folder; it succeeded when it came back.
 */
public class SambaWriteResponse extends SambaResponse {
}
