/*
 * Assembles Allure reporting for a test: each request hooks Allure into RestAssured, Selenide and
 * the SQL layer through the run's global store, then returns an AllureReporter whose cleanup
 * unregisters the Selenide listener. The listener is keyed by a fixed name so that registration
 * and removal refer to the same entry.
 */
package cz.melranor.pn5.reporting.allure;

import com.codeborne.selenide.logevents.SelenideLogger;

import cz.melranor.pn5.core.junit5.Core;
import cz.melranor.pn5.remote.sql.SqlReporter;
import cz.melranor.pn5.reporting.allure.sql.SqlAttachmentReporter;
import cz.melranor.pn5.reporting.junit.JUnitReporterService;
import cz.melranor.pn5.reporting.spi.ReporterSPI;

import io.qameta.allure.restassured.AllureRestAssured;
import io.qameta.allure.selenide.AllureSelenide;
import io.qameta.allure.selenide.LogType;
import io.restassured.filter.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.junit.jupiter.api.extension.ExtensionContext;

public class AllureReporterService implements JUnitReporterService {

    private static final String SELENIDE_LISTENER_NAME = "AllureSelenideListener";

    /**
     * Every call registers the Selenide listener and SQL reporter again before building the
     * reporter; the RestAssured filter is added to the run's list only once.
     */
    public ReporterSPI getReporter(ExtensionContext extensionContext) {
        Core core = Core.get(extensionContext);
        initRestAssuredFilter(core);
        initSelenide(core);
        initDb(core);

        return new AllureReporter(this::cleanup).init(extensionContext);
    }

    private void cleanup() {
        SelenideLogger.removeListener(SELENIDE_LISTENER_NAME);
    }

    private void initRestAssuredFilter(Core core) {
        List<Filter> filters = core.getGlobalStore()
                .getOrCalculate("cz.melranor.pn5.restAssuredFilters", s -> {
                    return new ArrayList<>();
                });
        if (filters.stream().noneMatch(AllureRestAssured.class::isInstance))
            filters.add(new AllureRestAssured() {
            @Override
            public int getOrder() {
                return super.getOrder() - 42;    // this modifier ensures allure logger to be logged first
            }
        });
    }

    private void initSelenide(Core core) {
        // Screenshots and page-source capture follow the pn5.allure config flags, while browser
        // logs are always captured at every level.
        SelenideLogger.addListener(SELENIDE_LISTENER_NAME, new AllureSelenide()
                .screenshots(core.getConfig().getBoolean("pn5.allure.screenshots"))
                .savePageSource(core.getConfig().getBoolean("pn5.allure.savepagesource"))
                .enableLogs(LogType.BROWSER, Level.ALL));
    }

    private void initDb(Core core) {
        // Each call stores a new SqlAttachmentReporter under the SQL reporter key, so SQL calls
        // that look up that key get written as Allure attachments.
        core.getGlobalStore().store(SqlReporter.STORE_KEY, new SqlAttachmentReporter());
    }
}
