/*
 * Minimal issue mapping that keeps id and key and ignores every other property.
 */
package cz.melranor.pn5.integrations;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Ticket {
    public String id;
    public String key;
}
