/*
 * Severity levels, ordered from most verbose TRACE up to ERROR.
 */
package cz.melranor.pn5.core;

public enum LogLevel {

    TRACE, DEBUG, INFO, WARN, ERROR
}
