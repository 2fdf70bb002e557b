package cz.melranor.pn5.remote.samba;

/**
 * Marker interface shared by Samba agents and applications.
 */
public interface SambaDsl {
}
