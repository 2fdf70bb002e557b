package cz.melranor.pn5.core;

/**
 * Supported element search patterns.
 *
 */
public enum Lookup {
    /**
     * Resolved by each agent: from the session capability named in Utils, otherwise the agent's own default
     */
    DEFAULT,
    /**
     * Element name attribute (String)
     */
    NAME,
    /**
     * Element ID (String)
     */
    ID,
    /**
     * Element class name, e.g. android.widget.CheckBox, android.view.View (String)
     */
    CLASS_NAME,
    /**
     * Element content description (String)
     */
    DESCRIPTION,
    /**
     * Element XPath (String)
     */
    XPATH,
    /**
     * Element text (String)
     */
    TEXT,
    /**
     * Android UI Automator command (String)
     */
    AUTOMATOR_COMMAND,
    /**
     * Java method returning org.openqa.selenium.By object (String)
     */
    METHOD
}
