package cz.melranor.pn5.core;

/**
 * The Logger of pn5's own events (reporting, exception logging), logged under this class's name.
 */
public class PumpoEvents implements Logger {
}
