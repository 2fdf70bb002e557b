/*
 * Checks the Allure output of reported tests from end to end. The outer test launches the nested
 * Shop class and then scans the results directory for the JSON results those runs wrote. One
 * nested test attaches a note and lets an element check fail, so the failed step gets a
 * screenshot. The other sends a create and a select through an SQL application built on the same
 * site. The random NOTE and TABLE values mark this run's output, so results left in the directory
 * by other runs are ignored.
 */
package cz.melranor.pn5.reporting;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.platform.engine.discovery.DiscoverySelectors.selectClass;

import com.codeborne.selenide.logevents.SelenideLogger;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import cz.melranor.pn5.actions.AssertElementPresent;
import cz.melranor.pn5.core.webdriver.Capability;
import cz.melranor.pn5.remote.sql.SqlApplication;
import cz.melranor.pn5.remote.sql.SqlApplicationSupport;
import cz.melranor.pn5.reporting.junit.JUnitReportingExtension;
import cz.melranor.pn5.reporting.junit.JUnitReportingParameterResolverExtension;
import cz.melranor.pn5.web.WebApplication;
import cz.melranor.pn5.web.WebApplicationExtension;
import cz.melranor.pn5.web.actions.Navigate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.platform.launcher.core.LauncherConfig;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;
import org.junit.platform.launcher.listeners.SummaryGeneratingListener;

/**
 * Runs a reported web test (config.conf turns reporting and Allure screenshots on) through a JUnit
 * launcher, which picks up the allure-junit5 listener as a user's run does, and reads what landed
 * in allure-results for that test.
 */
class AllureReportingTest {

    /**
     * A random attachment name lets this run's result file be found among others in the shared
     * directory.
     */
    private static final String NOTE = "note-" + UUID.randomUUID();
    /**
     * Dashes are removed and a letter is put in front so the name can be used as a plain SQL table
     * identifier.
     */
    private static final String TABLE = "t" + UUID.randomUUID().toString().replace("-", "");

    @ExtendWith({JUnitReportingExtension.class, JUnitReportingParameterResolverExtension.class, WebApplicationExtension.class})
    static class Shop {

        @Capability(key = "browserName", value = "chrome")
        interface Site extends WebApplication {
        }

        @Navigate("web.home")
        interface Home {

            @AssertElementPresent(value = "missing", timeout = 1)
            void mustShowMissing();
        }

        @Test
        @ReportTo("WEB-1")
        void attachesAndScreenshots(Reporter reporter, Site site) {
            // Each nested test finds exactly one entry in the global store's rest-assured filter
            // list, so running the second test does not leave two entries.
            assertEquals(1, site.getGlobalStore().<List<?>>get("cz.melranor.pn5.restAssuredFilters").size());
            reporter.attach(NOTE, "txt", "text/plain", new ByteArrayInputStream("hello allure".getBytes()));
            Home home = site.startSession().open(Home.class);
            try {
                // The one-second element check must fail. Its failure is the step that gets the
                // screenshot, and catching it here lets the test pass.
                assertThrows(Throwable.class, home::mustShowMissing);
            } finally {
                site.closeSession();
            }
        }

        @Test
        @ReportTo("SQL-1")
        void reportsSql(Site site) {
            assertEquals(1, site.getGlobalStore().<List<?>>get("cz.melranor.pn5.restAssuredFilters").size());
            // Any application is a CoreAccessor of the running test, so the SQL application sees its run's hook.
            SqlApplication sql = new SqlApplicationSupport(site, site.getConfig().get("webdriver.farm.url"), Map.of());
            sql.startSession();
            try {
                // The TABLE name lets the outer test pick these two statements out of the
                // attachments of reportsSql results.
                sql.prepareUpdate("CREATE TABLE " + TABLE + " (id INT)").execute();
                sql.prepareQuery("SELECT * FROM " + TABLE).execute();
            } finally {
                sql.closeSession();
            }
        }
    }

    @Test
    void attachmentsScreenshotsAndSqlLandInTheRunningTestsAllureResult() throws IOException {
        SummaryGeneratingListener summary = new SummaryGeneratingListener();
        // Only launcher session listener auto-registration is turned off; the summary listener
        // counts the outcomes.
        LauncherFactory.create(LauncherConfig.builder().enableLauncherSessionListenerAutoRegistration(false).build())
                .execute(LauncherDiscoveryRequestBuilder.request().selectors(selectClass(Shop.class)).build(), summary);
        // Both nested tests must pass, including the one whose element check failed inside
        // assertThrows.
        assertEquals(2, summary.getSummary().getTestsSucceededCount());
        // A finished test case leaves no Allure listener behind in Selenide.
        assertFalse(SelenideLogger.hasListener("AllureSelenideListener"));

        // Reads the results from allure-results in the working directory unless the
        // allure.results.directory property names another directory.
        Path results = Path.of(System.getProperty("allure.results.directory", "allure-results"));
        JsonNode result;
        try (Stream<Path> files = Files.list(results)) {
            // Results are matched by content, so the first result file whose JSON contains NOTE is
            // this run's attachesAndScreenshots.
            result = files.filter(f -> f.toString().endsWith("-result.json")).map(AllureReportingTest::read)
                    .filter(r -> r.toString().contains(NOTE)).findFirst().orElseThrow();
        }
        assertEquals(Shop.class.getName() + ".attachesAndScreenshots", result.get("fullName").asText());
        // The note is the test's own; the screenshot belongs to the failed Selenide step.
        List<JsonNode> attachments = new ArrayList<>();
        // findValues collects attachment arrays at every depth, so the test's own attachments and
        // those of nested steps end up in one list.
        result.findValues("attachments").forEach(list -> list.forEach(attachments::add));
        JsonNode note = attachments.stream().filter(a -> a.get("name").asText().equals(NOTE)).findFirst().orElseThrow();
        // The source field is a file name relative to the results directory, and that file holds
        // the attachment's bytes.
        assertEquals("hello allure", Files.readString(results.resolve(note.get("source").asText())));
        JsonNode screenshot = attachments.stream().filter(a -> a.get("name").asText().equals("Screenshot")).findFirst().orElseThrow();
        byte[] png = Files.readAllBytes(results.resolve(screenshot.get("source").asText()));
        // Comparing the first four bytes is enough to show that an image file in PNG form was
        // written.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));

        // The SQL application hands each update and query to the hook the Allure service keeps.
        List<String> sql = new ArrayList<>();
        try (Stream<Path> files = Files.list(results)) {
            files.filter(f -> f.toString().endsWith("-result.json")).map(AllureReportingTest::read)
                    .filter(r -> r.get("fullName").asText().endsWith(".reportsSql"))
                    .forEach(r -> r.findValues("attachments").forEach(list -> list.forEach(a -> sql.add(a.get("name").asText() + ": "
                            + readString(results.resolve(a.get("source").asText()))))));
        }
        // Drops attachments from reportsSql results of other runs that share the directory, since
        // their statements name a different table.
        sql.removeIf(attachment -> !attachment.contains(TABLE));
        assertEquals(2, sql.size());
        // The update is expected first and the select second, in the order the statements ran
        // within one result.
        assertTrue(sql.get(0).startsWith("[pn5] SQL Update: ") && sql.get(0).contains("CREATE TABLE " + TABLE));
        assertTrue(sql.get(1).startsWith("[pn5] SQL Select: ") && sql.get(1).contains("SELECT * FROM " + TABLE));
    }

    /**
     * Wraps IOException so the read can be used inside stream lambdas.
     */
    private static String readString(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Parses one result file with a new ObjectMapper and wraps IOException for use in Stream.map.
     */
    private static JsonNode read(Path file) {
        try {
            return new ObjectMapper().readTree(file.toFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
