/*
 * Tests drive an Android app session through a screen interface whose methods carry element-action
 * annotations instead of bodies, and check what those actions return, store and throw. In the
 * first three tests, the MyApp parameter comes configured from the capability annotations on it;
 * each of those tests starts a session, opens SignIn on it and closes the session in a finally
 * block. Calling open before startSession is expected to fail. The last test builds its apps
 * directly with a given Core, which lets a system property switch screen recording on through the
 * configuration.
 */
package cz.melranor.pn5.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.typesafe.config.ConfigFactory;

import cz.melranor.pn5.PumpoException;
import cz.melranor.pn5.actions.AssertAttributeValue;
import cz.melranor.pn5.actions.AssertElementAbsent;
import cz.melranor.pn5.actions.AssertElementContent;
import cz.melranor.pn5.actions.AssertElementPresent;
import cz.melranor.pn5.actions.Click;
import cz.melranor.pn5.actions.DoubleClick;
import cz.melranor.pn5.actions.GetAttributeValue;
import cz.melranor.pn5.actions.GetElementContent;
import cz.melranor.pn5.actions.ScrollIntoView;
import cz.melranor.pn5.actions.SendKeys;
import cz.melranor.pn5.actions.SetValue;
import cz.melranor.pn5.actions.StoreAttributeValue;
import cz.melranor.pn5.actions.StoreElementContent;
import cz.melranor.pn5.actions.Wait;
import cz.melranor.pn5.core.Lookup;
import cz.melranor.pn5.core.spring.Core;
import cz.melranor.pn5.core.webdriver.Capability;
import cz.melranor.pn5.integrations.RecordVideoClient;
import cz.melranor.pn5.web.actions.Select;

import io.appium.java_client.ExecutesMethod;
import io.appium.java_client.MobileCommand;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.openqa.selenium.NoSuchElementException;

/**
 * The extension is the part that turns each MyApp parameter, with its capability annotations, into
 * a ready application object.
 */
@ExtendWith(MobileApplicationExtension.class)
class MobileScreenTest {

    /**
     * Applies to every app built from this interface, so test parameters only add the app
     * capability. The stopRecording helper passes both capabilities itself.
     */
    @Capability(key = "platformName", value = "Android")
    interface MyApp extends MobileApplication {
    }

    @Wait("title")
    @SuppressWarnings("removal")
    interface SignIn extends MobileAgentAccessor, MobileDriverAccessor {

        /**
         * Worked example: name("Ann") sets the field to "Ann", sends "!" to the same field found
         * by its description, then reads the EditText back as "Ann!".
         */
        @SetValue("name")
        @SendKeys(value = "Your name", by = Lookup.DESCRIPTION, keys = "!")
        @GetElementContent(value = "//android.widget.EditText", by = Lookup.XPATH)
        String name(String name);

        /**
         * Clicks remember, double-clicks the button, then returns the "checked" attribute of the
         * element with text "Remember me", which the test expects to be "true".
         */
        @Click("remember")
        @DoubleClick(value = "android.widget.Button", by = Lookup.CLASS_NAME)
        @GetAttributeValue(value = "Remember me", by = Lookup.TEXT, attributeName = "checked")
        String tapAround();

        /**
         * An int argument selects by position, so pick(1) checks "Green". Returning SignIn lets
         * the test chain checked() on the result.
         */
        @Select("color")
        SignIn pick(int index);

        /**
         * A String argument selects by value, so pickValue("b") checks "Blue".
         */
        @Select("color")
        SignIn pickValue(String value);

        /**
         * With byText the String is matched against the visible text, so pickText("Red") checks
         * "Red".
         */
        @Select(value = "color", byText = true)
        SignIn pickText(String text);

        /**
         * The method argument fills "%s", so checked("Green") reads the attribute of the element
         * whose text is Green.
         */
        @GetAttributeValue(value = "%s", by = Lookup.TEXT, attributeName = "checked")
        String checked(String text);

        /**
         * The expected argument is compared with the title content, and a mismatch raises
         * AssertionError. Along the way the title text goes to the local store under "title", and
         * the go element's "clicks" attribute goes to the global store under "goClicks".
         */
        @AssertElementPresent(value = "new UiSelector().className(\"android.widget.RadioGroup\").childSelector(new UiSelector().text(\"Blue\"))", by = Lookup.AUTOMATOR_COMMAND)
        @AssertElementAbsent(value = "nothing", timeout = 1)
        @StoreElementContent(value = "title", key = "title")
        @StoreAttributeValue(value = "go", attributeName = "clicks", key = "goClicks", globalStore = true)
        @AssertElementContent("title")
        void titleIs(String expected);

        @AssertAttributeValue(value = "far", attributeName = "displayed")
        void farShown(String expected);

        /**
         * The one-second timeout makes this fail quickly while "far" is still off screen.
         */
        @GetElementContent(value = "far", timeout = 1)
        String far();

        @ScrollIntoView("far")
        SignIn scrollToFar();

        /**
         * With no timeout and no pause, the two retries finish fast. The test expects
         * NoSuchElementException carrying a suppressed PumpoException that reads "Failed after 2
         * retries".
         */
        @Click(value = "nothing", timeout = 0, retries = 2, pause = 0)
        void tapNothing();

        /**
         * Lookup by NAME is expected to throw UnsupportedOperationException on this platform.
         */
        @GetElementContent(value = "name", by = Lookup.NAME)
        String byName();
    }

    @Test
    void screenAnnotationsActOnTheApp(@Device(capabilities = @Capability(key = "app", value = "screens/sign-in.xml")) MyApp app) {
        SignIn screen = app.startSession().open(SignIn.class);
        try {
            assertEquals("Ann!", screen.name("Ann"));
            assertEquals("true", screen.tapAround());

            // Each selection is checked on the option it should have picked.
            assertEquals("true", screen.pick(1).checked("Green"));
            assertEquals("true", screen.pickValue("b").checked("Blue"));
            assertEquals("true", screen.pickText("Red").checked("Red"));

            screen.titleIs("Sign in");
            assertEquals("Sign in", app.getLocalStore().get("title"));
            // The global store holds the attribute as the string "2", not a number.
            assertEquals("2", app.getGlobalStore().get("goClicks"));
            assertThrows(AssertionError.class, () -> screen.titleIs("Sign up"));

            // Reading "far" before scrolling fails; after scrollToFar the same read returns "The
            // end".
            assertThrows(AssertionError.class, screen::far);
            screen.scrollToFar().farShown("true");
            assertEquals("The end", screen.far());
        } finally {
            // Closing in finally ends the remote session even when an assertion fails.
            app.closeSession();
        }
    }

    @Test
    @SuppressWarnings("removal")
    void theDeprecatedDriverAccessorStillAnswers(@Capability(key = "app", value = "screens/sign-in.xml") MyApp app) {
        SignIn screen = app.startSession().open(SignIn.class);
        try {
            // The deprecated accessor is expected to return the very same driver instance as the
            // agent.
            assertSame(app.getAgent().getDriver(), screen.getDriver());
        } finally {
            app.closeSession();
        }
    }

    @Test
    void lookupFailuresAndSessionlessScreensAreReported(@Capability(key = "app", value = "screens/sign-in.xml") MyApp app) {
        // A screen can only be opened on a started session.
        assertThrows(IllegalStateException.class, () -> app.open(SignIn.class));
        SignIn screen = app.startSession().open(SignIn.class);
        try {
            NoSuchElementException missing = assertThrows(NoSuchElementException.class, screen::tapNothing);
            assertEquals("Failed after 2 retries", missing.getSuppressed()[0].getMessage());
            assertEquals(PumpoException.class, missing.getSuppressed()[0].getClass());
            assertThrows(UnsupportedOperationException.class, screen::byName);
        } finally {
            app.closeSession();
        }
    }

    @Test
    void recordsTheScreenOnlyWhenTheConfigAsksForIt() {
        // With the default configuration nothing is recorded, so stopping yields an empty string.
        assertEquals("", stopRecording(new Core()));
        System.setProperty(RecordVideoClient.RECORD_VIDEO_KEY, "true");
        // Clearing the Typesafe Config caches makes the next Core read the new system property.
        // The finally block clears the property and the caches again, so later tests see the
        // default.
        ConfigFactory.invalidateCaches();
        try {
            assertNotEquals("", stopRecording(new Core()));
        } finally {
            System.clearProperty(RecordVideoClient.RECORD_VIDEO_KEY);
            ConfigFactory.invalidateCaches();
        }
    }

    /**
     * Builds an app without the extension so the test controls which Core, and so which
     * configuration, it uses. It then sends the stop-recording command through the raw driver and
     * returns that command's value.
     */
    private static Object stopRecording(Core core) {
        Map<String, Object> capabilities = new HashMap<>(Map.of("platformName", "Android", "app", "screens/sign-in.xml"));
        // The farm URL comes from the webdriver.farm.url system property, as in the other tests.
        MyApp app = MobileApplicationSupport.createProxy(MyApp.class, System.getProperty("webdriver.farm.url"), capabilities, core);
        app.startSession();
        try {
            return ((ExecutesMethod) app.getAgent().getDriver()).execute(MobileCommand.STOP_RECORDING_SCREEN).getValue();
        } finally {
            app.closeSession();
        }
    }
}
