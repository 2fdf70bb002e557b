/*
 * The request formats a rule can match: query string, form, JSON or XML.
 */
package cz.melranor.pn5.remote.emulator;

public enum Protocol {

    GET,
    FORM,
    JSON,
    XML;

}
