/*
 * JUnit test that types text into a notes window, clicks copy and reads the copied text back from
 * the application's local store. The window is looked up with find once the session has started,
 * and the session is closed in finally even when the assertion fails.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import cz.melranor.pn5.actions.Click;
import cz.melranor.pn5.actions.SendKeys;
import cz.melranor.pn5.core.webdriver.Capability;
import cz.melranor.pn5.win.WindowsApplication;
import cz.melranor.pn5.win.WindowsApplicationExtension;
import cz.melranor.pn5.win.actions.StoreClipboardContent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * A Windows desktop application: the farm (webdriver.farm.url) opens a WinAppDriver session of
 * the application the app capability names, and its window is driven by XPath.
 */
@ExtendWith(WindowsApplicationExtension.class)
class WindowsExample {

    @Capability(key = "app", value = "windows/notes.xml")
    interface Notes extends WindowsApplication {
    }

    interface NotesWindow {

        /**
         * SendKeys gives no keys here, so the text argument is what gets typed.
         */
        @SendKeys("//Edit[@AutomationId='text']")
        NotesWindow type(String text);

        /**
         * The click runs first, then the clipboard content is stored under the key passed as the
         * argument.
         */
        @Click("//Button[@AutomationId='copy']")
        @StoreClipboardContent
        NotesWindow copy(String key);
    }

    @Test
    void copiesTheTypedText(Notes notes) {
        NotesWindow window = notes.startSession().find(NotesWindow.class);
        try {
            window.type("Hello Ann").copy("copied");
            // This key must match the one passed to copy, or get finds nothing.
            assertEquals("Hello Ann", notes.getLocalStore().get("copied"));
        } finally {
            notes.closeSession();
        }
    }
}
