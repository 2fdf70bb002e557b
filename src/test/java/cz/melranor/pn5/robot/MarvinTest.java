/*
 * Exercises Marvin's bootstrap methods against the WebDriver farm. Web and Windows applications
 * are built from annotated interfaces, with or without extra capabilities. The map-only variants
 * return an application with no agent until a session starts. Page interfaces are opened or found
 * through the started session, and their annotated methods act on the farm's page or window.
 */
package cz.melranor.pn5.robot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cz.melranor.pn5.actions.AssertElementPresent;
import cz.melranor.pn5.actions.Click;
import cz.melranor.pn5.actions.GetElementContent;
import cz.melranor.pn5.core.webdriver.Capability;
import cz.melranor.pn5.core.webdriver.ValueType;
import cz.melranor.pn5.web.WebApplication;
import cz.melranor.pn5.web.actions.Navigate;
import cz.melranor.pn5.win.WindowsApplication;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.openqa.selenium.SessionNotCreatedException;

class MarvinTest {

    @Capability(key = "browserName", value = "firefox")
    @Capability(key = "pn5:selenide:reportsFolderEnabled", value = "web.reportsEnabled", type = ValueType.BOOLEAN_PROPERTY)
    interface Site extends WebApplication {
    }

    @Navigate("web.home")
    interface Home {

        @GetElementContent("title")
        String title();
    }

    @Capability(key = "app", value = "windows/notes.xml")
    interface Notes extends WindowsApplication {
    }

    interface Window {

        @Click("//Button[@AutomationId='ok']")
        Window confirm();

        @AssertElementPresent(value = "//Button[@AutomationId='ok' and @Clicks='1']", timeout = 1)
        void confirmed();
    }

    @Test
    void bootstrapsAWebApplicationWhoseExtraCapabilitiesOverrideTheAnnotatedOnes() {
        // The extra capability replaces the annotated firefox with chrome, which the farm can
        // start.
        Site site = Marvin.bootstrapWebApplication(Site.class, Map.of("browserName", "chrome"));
        try {
            assertEquals("Home", site.startSession().open(Home.class).title());
        } finally {
            // Closed in finally so a failed assertion does not leave the farm session open.
            site.closeSession();
        }
        // Without the extra capability the annotated browser is asked for, and the farm has none.
        Site annotatedOnly = Marvin.bootstrapWebApplication(Site.class);
        // Bootstrapping succeeds; the failure comes only at startSession, as an
        // IllegalStateException whose cause is Selenium's SessionNotCreatedException.
        IllegalStateException failure = assertThrows(IllegalStateException.class, annotatedOnly::startSession);
        assertInstanceOf(SessionNotCreatedException.class, failure.getCause());
    }

    @Test
    void bootstrapsAWindowsApplicationFromItsAnnotations() {
        Notes notes = Marvin.bootstrapWindowsApplication(Notes.class);
        try {
            // confirm returns the same Window type, so confirmed checks the button's Clicks
            // attribute, which is 1 only after that single click.
            notes.startSession().find(Window.class).confirm().confirmed();
        } finally {
            notes.closeSession();
        }
    }

    @Test
    @SuppressWarnings("removal")
    void mapVariantsAndAliasesBuildProxiesWithoutADriver() {
        WebApplication web = Marvin.bootstrapWebApplication(Map.of("browserName", "chrome"));
        // No session has been started, so there is no agent yet.
        assertNull(web.getAgent());
        // Opening a page before startSession fails rather than starting a session implicitly.
        assertThrows(IllegalStateException.class, () -> web.open(Home.class));
        assertNull(Marvin.bootstrapWindowsApplication(Map.of("app", "windows/notes.xml")).getAgent());
        assertNull(Marvin.bootstrapApplication(Map.of("app", "windows/notes.xml")).getAgent());

        // bootstrapApplication with a Windows interface gives an application that starts and
        // drives the notes window like bootstrapWindowsApplication.
        Notes notes = Marvin.bootstrapApplication(Notes.class);
        try {
            notes.startSession().find(Window.class).confirm().confirmed();
        } finally {
            notes.closeSession();
        }
    }
}
