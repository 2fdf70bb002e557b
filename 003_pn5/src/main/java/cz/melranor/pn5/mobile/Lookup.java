package cz.melranor.pn5.mobile;

/**
 * Supported element search patterns.
 *
 */
public enum Lookup {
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
