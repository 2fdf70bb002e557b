/*
 * Declares two enum constants, LITERAL and CONFIG_KEY, as value types.
 */
package cz.melranor.pn5.data;

public enum ValueType {
    LITERAL, CONFIG_KEY;
}
