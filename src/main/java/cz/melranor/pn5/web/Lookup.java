/*
 * The locator strategies the element annotations here take in their by attribute, where each
 * defaults to DEFAULT.
 */
package cz.melranor.pn5.web;

public enum Lookup {
    ID,
    XPATH,
    NAME,
    DEFAULT
}
