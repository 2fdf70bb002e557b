import static org.junit.jupiter.api.Assertions.assertEquals;

import cz.melranor.pn5.reporting.ReportTo;
import cz.melranor.pn5.reporting.Reporter;
import cz.melranor.pn5.reporting.junit.JUnitReportingExtension;
import cz.melranor.pn5.reporting.junit.JUnitReportingParameterResolverExtension;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Reporting: with reporting.enabled on, a @ReportTo test gets a Reporter that passes each call to
 * every reporter on the classpath. Allure writes them to allure-results; TestFlo and Xray report
 * only when their config sections (testflo, xray) are present.
 */
@ExtendWith({JUnitReportingExtension.class, JUnitReportingParameterResolverExtension.class})
class ReportingExample {

    @Test
    @ReportTo("SHOP-1")
    void reportsAnOrder(Reporter reporter) {
        String order = "{\"items\": 3, \"total\": 42}";
        reporter.addComment("placing an order")
                .attach("order", "json", "application/json", new ByteArrayInputStream(order.getBytes()));
        assertEquals(42, 3 * 14);
    }
}
