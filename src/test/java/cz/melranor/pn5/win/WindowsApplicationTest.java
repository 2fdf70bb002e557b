/*
 * Drives the notes.xml window on the farm's Windows agent through an annotated interface. Typed
 * text and clipboard stores are checked, and so are clicks and coordinate clicks, read from the
 * window's Clicks attributes. Two tests check how long a missing element and a session that cannot
 * start take to fail. In selectors with %s, the placeholders are filled from the method's
 * arguments in order.
 */
package cz.melranor.pn5.win;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.melranor.pn5.PumpoException;
import cz.melranor.pn5.actions.AssertElementAbsent;
import cz.melranor.pn5.actions.AssertElementPresent;
import cz.melranor.pn5.actions.Click;
import cz.melranor.pn5.actions.DoubleClick;
import cz.melranor.pn5.actions.SendKeys;
import cz.melranor.pn5.actions.Wait;
import cz.melranor.pn5.core.Lookup;
import cz.melranor.pn5.core.webdriver.Capability;
import cz.melranor.pn5.core.webdriver.ValueType;
import cz.melranor.pn5.win.actions.ClickAt;
import cz.melranor.pn5.win.actions.StoreClipboardContent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.SessionNotCreatedException;

@ExtendWith(WindowsApplicationExtension.class)
class WindowsApplicationTest {

    @Capability(key = "app", value = "windows/notes.xml")
    interface Notes extends WindowsApplication {
    }

    interface Window extends WindowsAgentAccessor {

        @SendKeys("//Edit[@AutomationId='text']")
        Window type(String text);

        @Click("//Button[@AutomationId='copy']")
        @StoreClipboardContent
        Window copy(String key);

        @Click("//Button[@AutomationId='copy']")
        @StoreClipboardContent(globalStore = true)
        Window copyForAll(String key);

        @DoubleClick("//Button[@AutomationId='ok']")
        Window confirmTwice();

        /**
         * Clicks 10 left and 5 up from the pane's bottom-right corner; the test expects that point
         * to hit "far" and not "near".
         */
        @ClickAt(value = "//Pane[@AutomationId='palette']", relativeTo = ClickAt.Corner.BOTTOMRIGHT, dx = -10, dy = -5)
        Window clickNearPaletteEnd();

        /**
         * The argument fills %s; for example, shows("hello") waits up to 2 s for an Edit whose
         * Value is 'hello'.
         */
        @Wait(value = "//Edit[@Value='%s']", timeout = 2)
        Window shows(String text);

        @AssertElementPresent(value = "//*[@AutomationId='%s' and @Clicks='%s']", timeout = 1)
        Window clicked(String automationId, int times);

        @AssertElementAbsent(value = "//*[@AutomationId='%s' and @Clicks]", timeout = 1)
        Window notClicked(String automationId);

        @Click(value = "//Button[@AutomationId='missing']", timeout = 1)
        void clickMissing();

        @AssertElementPresent(value = "//Button[@AutomationId='missing']", timeout = 1)
        void mustShowMissing();

        @StoreClipboardContent
        void storeClipboard(String key);
    }

    @Test
    void drivesAWindowThroughItsAnnotations(Notes app) {
        Window window = app.startSession().find(Window.class);
        try {
            // copy stores "hello"; after " world" is typed, copyForAll stores "hello world" under
            // the same key.
            window.type("hello").shows("hello").copy("note").type(" world").copyForAll("note");
            assertEquals("hello", app.getLocalStore().get("note"));
            assertEquals("hello world", app.getGlobalStore().get("note"));

            // The double click counts as two clicks on ok.
            window.confirmTwice().clicked("ok", 2).clickNearPaletteEnd().clicked("far", 1).notClicked("near");
            assertTrue(window.getAgent().takeScreenshot().length > 0);
        } finally {
            // The test calls app.close here, and afterwards the driver reports no session id.
            app.close();
        }
        assertNull(window.getAgent().getDriver().getSessionId());
    }

    @Test
    void aMissingElementFailsAfterItsTimeout(Notes app) {
        Window window = app.startSession().find(Window.class);
        try {
            long start = System.currentTimeMillis();
            assertThrows(NoSuchElementException.class, window::clickMissing);
            // A 1 s timeout means at least 1000 ms pass before the failure.
            assertTrue(System.currentTimeMillis() - start >= 1000);
            assertThrows(AssertionError.class, window::mustShowMissing);
            // Storing the clipboard before anything was copied fails with PumpoException.
            assertThrows(PumpoException.class, () -> window.storeClipboard("nothing copied"));
            // The Windows agent has no download, so it says so.
            assertThrows(UnsupportedOperationException.class, () -> window.getAgent().clickAndDownload("//Button", Lookup.XPATH, 1));
        } finally {
            app.close();
        }
    }

    @Test
    void aSessionThatCannotStartIsRetriedThenFails(
            @Capability(key = "app", value = "windows/none.xml")
            @Capability(key = "pn5:retry-session", value = "1", type = ValueType.INTEGER) Notes app) {
        long start = System.currentTimeMillis();
        IllegalStateException failure = assertThrows(IllegalStateException.class, app::startSession);
        assertInstanceOf(SessionNotCreatedException.class, failure.getCause());
        assertTrue(System.currentTimeMillis() - start >= 1000);
    }
}
