/*
 * How a Capability value is read: literally, or looked up in config.
 */
package cz.melranor.pn5.core.webdriver;

public enum ValueType {

    STRING,

    INTEGER,

    FLOAT,

    BOOLEAN,

    STRING_PROPERTY,

    INTEGER_PROPERTY,

    FLOAT_PROPERTY,

    BOOLEAN_PROPERTY
}
