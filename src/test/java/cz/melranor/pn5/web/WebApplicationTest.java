/*
 * Checks the web session lifecycle and two styles of page object. Annotated interfaces run through
 * proxies, while plain classes marked @Navigate call Selenide themselves. WebApplicationExtension
 * supplies each test's application as a parameter. Each test starts its own session and closes it,
 * mostly in finally. The last test checks how lookups of a missing selector fail once their
 * one-second timeouts pass.
 */
package cz.melranor.pn5.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.codeborne.selenide.Selenide;

import cz.melranor.pn5.actions.AssertElementPresent;
import cz.melranor.pn5.actions.Click;
import cz.melranor.pn5.actions.GetElementContent;
import cz.melranor.pn5.core.webdriver.Capability;
import cz.melranor.pn5.core.webdriver.ValueType;
import cz.melranor.pn5.web.actions.Navigate;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebElement;

@ExtendWith(WebApplicationExtension.class)
class WebApplicationTest {

    @Capability(key = "browserName", value = "chrome")
    @Capability(key = "pn5:selenide:reportsFolderEnabled", value = "web.reportsEnabled", type = ValueType.BOOLEAN_PROPERTY)
    interface MyApp extends WebApplication {
    }

    interface NoBrowserName extends WebApplication {
    }

    @Navigate("web.home")
    interface Home extends WebAgentAccessor {

        @GetElementContent("title")
        String title();

        @GetElementContent(value = "missing", timeout = 1)
        String missing();

        @AssertElementPresent(value = "missing", timeout = 1)
        void mustShowMissing();

        @Click(value = "missing", timeout = 1, retries = 2, pause = 0)
        void clickMissing();
    }

    @Navigate("web.home")
    public static class HomeClass {

        public String title() {
            return Selenide.$("#title").getText();
        }

        public List<String> titles() {
            return new ArrayList<>(List.of(Selenide.$("#title").getText()));
        }

        public WebElement titleElement() {
            return Selenide.$("#title").toWebElement();
        }

        /**
         * Returns a new SecondClass directly after the click; the test expects its title to be
         * "Second".
         */
        public SecondClass next() {
            Selenide.$("#link").click();
            return new SecondClass();
        }
    }

    public static class SecondClass {

        public String title() {
            return Selenide.$("#title").getText();
        }
    }

    @Test
    void opensAPageInTheBrowserAndClosesTheSession(MyApp app) {
        Home home = app.startSession().open(Home.class);
        assertEquals("Home", home.title());
        // The agent's URL ends in /home.html, the page that web.home leads to.
        assertTrue(home.getAgent().getUrl().endsWith("/home.html"));

        app.closeSession();
        // After closeSession there is no agent, and opening a page throws IllegalStateException.
        assertNull(app.getAgent());
        assertThrows(IllegalStateException.class, () -> app.open(Home.class));
    }

    @Test
    void classPageObjectsNavigateAndActThroughTheSessionsBrowser(MyApp app) {
        HomeClass home = app.startSession().open(HomeClass.class);
        try {
            assertEquals("Home", home.title());
            // Values that are no page object come back as they are.
            assertEquals(List.of("Home"), home.titles());
            assertEquals("Home", home.titleElement().getText());
            assertEquals("Second", home.next().title());
        } finally {
            app.closeSession();
        }
    }

    @Test
    void aSessionStartsWithoutABrowserName(NoBrowserName app) {
        // Passes if a capability set with no browserName still starts and closes a session.
        app.startSession().closeSession();
    }

    @Test
    void aWrongSelectorFailsAfterItsTimeout(MyApp app) {
        Home home = app.startSession().open(Home.class);
        try {
            // The content read fails with Selenium's NoSuchElementException once its 1 s timeout
            // passes.
            assertThrows(NoSuchElementException.class, home::missing);
            assertThrows(AssertionError.class, home::mustShowMissing);
            NoSuchElementException notClicked = assertThrows(NoSuchElementException.class, home::clickMissing);
            // With retries = 2, the click's exception carries a suppressed exception whose message
            // is "Failed after 2 retries".
            assertEquals("Failed after 2 retries", notClicked.getSuppressed()[0].getMessage());
        } finally {
            app.closeSession();
        }
    }
}
