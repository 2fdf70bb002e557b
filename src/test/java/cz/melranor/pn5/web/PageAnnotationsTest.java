/*
 * Drives a page-object interface whose methods carry action annotations against the farm's home
 * page in Chrome. WebApplicationExtension injects MyApp into the static @BeforeAll, so one browser
 * session serves the whole class. Before each test, Home is opened anew and ATTEMPTS is reset; the
 * default methods count their calls in ATTEMPTS so @ExtendedAction retries can be measured.
 * Methods returning Home or Second allow chained calls. Store, select, switch, scroll and download
 * results are checked through the app's stores, the agent and its driver.
 */
package cz.melranor.pn5.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.melranor.pn5.PumpoException;
import cz.melranor.pn5.actions.AssertAttributeValue;
import cz.melranor.pn5.actions.AssertElementAbsent;
import cz.melranor.pn5.actions.AssertElementContent;
import cz.melranor.pn5.actions.AssertElementPresent;
import cz.melranor.pn5.actions.AssertUrl;
import cz.melranor.pn5.actions.Click;
import cz.melranor.pn5.actions.ClickAndDownload;
import cz.melranor.pn5.actions.DoubleClick;
import cz.melranor.pn5.actions.ExtendedAction;
import cz.melranor.pn5.actions.GetAttributeValue;
import cz.melranor.pn5.actions.GetElementContent;
import cz.melranor.pn5.actions.MaximizeWindow;
import cz.melranor.pn5.actions.RefreshPage;
import cz.melranor.pn5.actions.ScrollIntoView;
import cz.melranor.pn5.actions.SendKeys;
import cz.melranor.pn5.actions.SetValue;
import cz.melranor.pn5.actions.StoreAttributeValue;
import cz.melranor.pn5.actions.StoreElementContent;
import cz.melranor.pn5.actions.Switch;
import cz.melranor.pn5.actions.Wait;
import cz.melranor.pn5.core.State;
import cz.melranor.pn5.core.webdriver.Capability;
import cz.melranor.pn5.logging.Log;
import cz.melranor.pn5.web.actions.Navigate;
import cz.melranor.pn5.web.actions.Select;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.openqa.selenium.JavascriptExecutor;

@ExtendWith(WebApplicationExtension.class)
class PageAnnotationsTest {

    /**
     * Static because interface default methods cannot hold instance state; counts calls of
     * flakyTitle and failing.
     */
    private static final AtomicInteger ATTEMPTS = new AtomicInteger();

    @Capability(key = "browserName", value = "chrome")
    interface MyApp extends WebApplication {
    }

    @Navigate("web.home")
    @Wait("title")
    interface Home extends WebAgentAccessor {

        @SetValue("name")
        Home name(String name);

        /**
         * The test calls typeName("Bob") after name("Ann") and still reads "Bob", so typing
         * replaces the field's value rather than adding to it.
         */
        @SetValue(value = "name", byTyping = true)
        Home typeName(String name);

        @SendKeys("name")
        Home send(String keys);

        /**
         * The keys are fixed by the annotation, so the method takes no argument; on "Bob",
         * send("!").exclaim().send("?") gives "Bob!!?", so SendKeys appends.
         */
        @SendKeys(value = "name", keys = "!")
        Home exclaim();

        /**
         * Clicks greet, then returns the greeting's text; after name("Ann") that is "Hello Ann".
         */
        @Click(value = "greet", retries = 2, pause = 0)
        @GetElementContent("greeting")
        String greet();

        @GetAttributeValue(value = "name", attributeName = "value")
        String nameValue();

        /**
         * Three checks in one call: the title is present, "nothing" is absent within 1 s, and the
         * title's text equals the argument.
         */
        @AssertElementPresent("title")
        @AssertElementAbsent(value = "nothing", timeout = 1)
        @AssertElementContent("title")
        void titleIs(String expected);

        @AssertAttributeValue(value = "link", attributeName = "data-kind")
        void linkKindIs(String expected);

        /**
         * The title goes to the local store under "title" and the link's data-kind to the global
         * store under "kind"; the test checks each key is found only in its own store.
         */
        @StoreElementContent(value = "title", key = "title")
        @StoreAttributeValue(value = "link", attributeName = "data-kind", key = "kind", globalStore = true)
        @Log("title")
        void remember();

        /**
         * An int argument selects by index (1 gives green), a String by option value ("b" gives
         * blue), and byText by visible text.
         */
        @Select("color")
        @GetElementContent("chosen")
        String pick(int index);

        @Select("color")
        @GetElementContent("chosen")
        String pickValue(String value);

        @Select(value = "color", byText = true)
        @GetElementContent("chosen")
        String pickText(String text);

        @DoubleClick("dbl")
        @GetElementContent("dblresult")
        String doubleClick();

        /**
         * The element is covered, and the page shows "center" only when the click lands at the
         * element's center coordinates.
         */
        @Click(value = "covered", timeout = 1, tryCoordinates = true)
        @GetElementContent("hit")
        String clickCovered();

        @Click("later")
        Home later();

        @Switch(value = "delayed", returnOption = 1, timeout = 5)
        @Switch(value = "nothing", state = State.ABSENT, returnOption = 2, timeout = 10)
        int whichComesFirst();

        @Switch(value = "nothing", returnOption = 1, timeout = 1)
        @Switch(value = "nothing", state = State.ABSENT, returnOption = 2, timeout = 1)
        int nothingThere();

        @Wait(timeout = 1)
        @AssertUrl
        void urlIs(String url);

        @ScrollIntoView("far")
        Home scrollFar();

        @MaximizeWindow
        @RefreshPage
        Home refresh();

        @ClickAndDownload("download")
        File download();

        @Click("link")
        Second next();

        /**
         * Throws twice, then succeeds: with retries = 3 the third attempt returns the title and
         * leaves ATTEMPTS at 3.
         */
        @ExtendedAction(retries = 3, pause = 0)
        default String flakyTitle() {
            if (ATTEMPTS.incrementAndGet() < 3) {
                throw new PumpoException("not yet");
            }
            return title();
        }

        /**
         * With no retries the method runs once, so ATTEMPTS ends at 1 and the PumpoException
         * reaches the caller.
         */
        @ExtendedAction(retries = 0, pause = 0)
        default String failing() {
            ATTEMPTS.incrementAndGet();
            throw new PumpoException("never");
        }

        @GetElementContent("title")
        String title();
    }

    @Wait("title")
    interface Second {

        @GetElementContent("title")
        String title();
    }

    /**
     * Shared by all tests; the session starts once in start and closes in stop.
     */
    private static MyApp app;
    /**
     * Replaced before each test, so no test depends on another's page object.
     */
    private static Home home;

    @BeforeAll
    static void start(MyApp myApp) {
        app = myApp;
        app.startSession();
    }

    @BeforeEach
    void openHome() {
        // Opening again navigates to web.home, which resets typed values and scrolling left by an
        // earlier test.
        home = app.open(Home.class);
        ATTEMPTS.set(0);
    }

    @AfterAll
    static void stop() {
        app.closeSession();
    }

    @Test
    void fillsInputsClicksAndReadsTheResult() {
        // name returns the very proxy it was called on, so chained calls act on the same page
        // object.
        assertSame(home, home.name("Ann"));
        assertEquals("Hello Ann", home.greet());
        assertEquals("Bob", home.typeName("Bob").nameValue());
        assertEquals("Bob!!?", home.send("!").exclaim().send("?").nameValue());
        assertEquals("double", home.doubleClick());
    }

    @Test
    void coordinateFallbackClicksTheCenterOfACoveredElement() {
        assertEquals("center", home.clickCovered());
    }

    @Test
    void assertsStoresAndLogsWhatThePageShows() {
        home.titleIs("Home");
        home.linkKindIs("primary");
        // A wrong expected value fails through AssertionError, like a JUnit assertion.
        assertThrows(AssertionError.class, () -> home.titleIs("Other"));
        assertThrows(AssertionError.class, () -> home.linkKindIs("secondary"));

        home.remember();
        assertEquals("Home", app.getLocalStore().get("title"));
        assertEquals("primary", app.getGlobalStore().get("kind"));
        assertNull(app.getGlobalStore().get("title"));
        assertNull(app.getLocalStore().get("kind"));
    }

    @Test
    void selectsOptionsByIndexValueAndText() {
        assertEquals("green", home.pick(1));
        assertEquals("blue", home.pickValue("b"));
        assertEquals("red", home.pickText("red"));
    }

    @Test
    void switchReturnsTheOptionWhoseStateHolds() {
        // "nothing" is never present but is absent, so the second option, 2, is returned.
        assertEquals(2, home.nothingThere());
        // After later() shows "delayed", the result is 1 even though "nothing" is still absent.
        assertEquals(1, home.later().whichComesFirst());
    }

    @Test
    void navigatesScrollsRefreshesAndDownloads() throws Exception {
        // The URL is read from the agent, so the check does not depend on the farm's host.
        String url = home.getAgent().getUrl();
        home.urlIs(url);
        // A URL that differs only in its fragment still fails.
        assertThrows(AssertionError.class, () -> home.urlIs(url + "#other"));

        home.scrollFar();
        // Reads the window's scroll position straight from the driver; a value above zero means
        // scrollFar moved the page.
        Number scrolled = (Number) ((JavascriptExecutor) home.getAgent().getDriver()).executeScript("return window.scrollY");
        assertTrue(scrolled.intValue() > 0);

        // The refresh discards the unsubmitted "gone", so the input reads empty.
        assertEquals("", home.name("gone").refresh().nameValue());
        // Trimmed so a trailing line break in the downloaded file does not matter.
        assertEquals("downloaded content", Files.readString(home.download().toPath()).trim());
        // The link click returns the Second page object, which reads the next page's title.
        assertEquals("Second", home.next().title());
    }

    @Test
    void extendedActionRetriesOnPumpoException() {
        assertEquals("Home", home.flakyTitle());
        assertEquals(3, ATTEMPTS.get());

        ATTEMPTS.set(0);
        PumpoException failure = assertThrows(PumpoException.class, home::failing);
        assertEquals("never", failure.getMessage());
        assertEquals(1, ATTEMPTS.get());
        // The rethrown failure carries at least one suppressed exception.
        assertFalse(failure.getSuppressed().length == 0);
    }
}
