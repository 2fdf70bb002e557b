package cz.melranor.pn5.selenide;

import com.codeborne.selenide.SelenideDriver;

import cz.melranor.pn5.core.webdriver.InteractiveRemoteDriverAgent;

import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Calls to enterSelenideContext and exitSelenideContext must pair. Nested contexts unwind
 * last-in-first-out, each exit restoring the driver that was active before its matching enter.
 */
public interface SelenideAgent extends InteractiveRemoteDriverAgent {

    /**
     * Returns the SelenideDriver instance of this agent.
     */
    SelenideDriver getSelenideDriver();

    /**
     * Using this method, each call inside <code>action</code> uses Selenide behaviour with retries and appropriate error reporting.
     */
    <T> T usingSelenideDoAndReturn(Function<SelenideDriver, T> action);

    /**
     * Using this method, each call inside <code>action</code> uses Selenide behaviour with retries and appropriate error reporting.
     */
    void usingSelenideDo(Consumer<SelenideDriver> action);

    /**
     * Push currently active WebDriver onto a stack and switch <code>selenideDriver</code> as currently active.<br>
     * Must be followed by calling <code>exitSelenideContext</code> after all Selenide-based action is done.
     */
    void enterSelenideContext();

    /**
     * Pop the WebDriver from the stack and switch to it.<br>
     * Anything that pushed its own instance to the stack must pop before its call ends.
     */
    void exitSelenideContext();
}
