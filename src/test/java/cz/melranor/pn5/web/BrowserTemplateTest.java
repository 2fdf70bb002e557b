/*
 * Runs Browsers through the test kit to check how @Browser supplies WebApplication parameters.
 * Each @Browser repeated on a template parameter yields its own invocation with its own
 * capabilities, while a single @Browser on a plain test supplies that one browser. Every
 * invocation records its agent's reports folder in FOLDERS, which the outer test sorts and
 * compares.
 */
package cz.melranor.pn5.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.platform.engine.discovery.DiscoverySelectors.selectClass;

import cz.melranor.pn5.annotation.WebTestScenario;
import cz.melranor.pn5.core.webdriver.Capability;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestTemplate;
import org.junit.platform.testkit.engine.EngineTestKit;

class BrowserTemplateTest {

    /**
     * A concurrent list, so invocations may append from different threads; their order is not
     * relied on, hence the sort.
     */
    private static final List<String> FOLDERS = new CopyOnWriteArrayList<>();

    @WebTestScenario
    static class Browsers {

        @TestTemplate
        void eachBrowser(
                @Browser(description = "first", capabilities = {
                        @Capability(key = "browserName", value = "chrome"),
                        @Capability(key = "pn5:selenide:reportsFolder", value = "target/first")})
                @Browser(description = "second", capabilities = {
                        @Capability(key = "browserName", value = "chrome"),
                        @Capability(key = "pn5:selenide:reportsFolder", value = "target/second")})
                WebApplication app) {
            record(app);
        }

        @Test
        void oneBrowser(
                @Browser(capabilities = {
                        @Capability(key = "browserName", value = "chrome"),
                        @Capability(key = "pn5:selenide:reportsFolder", value = "target/single")})
                WebApplication app) {
            record(app);
        }

        private static void record(WebApplication app) {
            // A session must be started before getAgent returns the agent to read from.
            app.startSession();
            try {
                // The reports folder is expected to come from the pn5:selenide:reportsFolder
                // capability of that invocation's @Browser.
                FOLDERS.add(((RemoteWebAgent) app.getAgent()).getReportsFolder());
            } finally {
                app.closeSession();
            }
        }
    }

    @Test
    void browsersOfAParameterGiveOneInvocationEachAndOneBrowserGivesItsCapabilities() {
        // Two template invocations plus the one plain test give three successes.
        EngineTestKit.engine("junit-jupiter").selectors(selectClass(Browsers.class)).execute()
                .testEvents().assertStatistics(stats -> stats.succeeded(3).failed(0));
        assertEquals(List.of("target/first", "target/second", "target/single"), FOLDERS.stream().sorted().toList());
    }
}
