package cz.melranor.pn5.reporting;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.platform.engine.discovery.DiscoverySelectors.selectClass;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import cz.melranor.pn5.actions.AssertElementPresent;
import cz.melranor.pn5.core.webdriver.Capability;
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

    private static final String NOTE = "note-" + UUID.randomUUID();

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
            reporter.attach(NOTE, "txt", "text/plain", new ByteArrayInputStream("hello allure".getBytes()));
            Home home = site.startSession().open(Home.class);
            try {
                assertThrows(Throwable.class, home::mustShowMissing);
            } finally {
                site.closeSession();
            }
        }
    }

    @Test
    void attachmentsAndSelenideScreenshotsLandInTheRunningTestsAllureResult() throws IOException {
        SummaryGeneratingListener summary = new SummaryGeneratingListener();
        LauncherFactory.create(LauncherConfig.builder().enableLauncherSessionListenerAutoRegistration(false).build())
                .execute(LauncherDiscoveryRequestBuilder.request().selectors(selectClass(Shop.class)).build(), summary);
        assertEquals(1, summary.getSummary().getTestsSucceededCount());

        Path results = Path.of(System.getProperty("allure.results.directory", "allure-results"));
        JsonNode result;
        try (Stream<Path> files = Files.list(results)) {
            result = files.filter(f -> f.toString().endsWith("-result.json")).map(AllureReportingTest::read)
                    .filter(r -> r.toString().contains(NOTE)).findFirst().orElseThrow();
        }
        assertEquals(Shop.class.getName() + ".attachesAndScreenshots", result.get("fullName").asText());
        // The note is the test's own; the screenshot belongs to the failed Selenide step.
        List<JsonNode> attachments = new ArrayList<>();
        result.findValues("attachments").forEach(list -> list.forEach(attachments::add));
        JsonNode note = attachments.stream().filter(a -> a.get("name").asText().equals(NOTE)).findFirst().orElseThrow();
        assertEquals("hello allure", Files.readString(results.resolve(note.get("source").asText())));
        JsonNode screenshot = attachments.stream().filter(a -> a.get("name").asText().equals("Screenshot")).findFirst().orElseThrow();
        byte[] png = Files.readAllBytes(results.resolve(screenshot.get("source").asText()));
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
    }

    private static JsonNode read(Path file) {
        try {
            return new ObjectMapper().readTree(file.toFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
