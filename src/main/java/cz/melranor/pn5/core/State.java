package cz.melranor.pn5.core;

/**
 * State of an element that a Switch waits for.
 */
public enum State {
    VISIBLE,
    ABSENT
}
