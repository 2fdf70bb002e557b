/*
 * Runs a test template whose app parameter carries two @Device annotations through the engine test
 * kit. It checks that the template runs once per device, in annotation order, and that each
 * device's capabilities reach the driver. The template writes the driver's reported device name
 * into a shared list that the outer test reads after the run.
 */
package cz.melranor.pn5.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.platform.engine.discovery.DiscoverySelectors.selectClass;

import cz.melranor.pn5.annotation.MobileTestScenario;
import cz.melranor.pn5.core.webdriver.Capability;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestTemplate;
import org.junit.platform.engine.TestDescriptor;
import org.junit.platform.testkit.engine.EngineTestKit;
import org.junit.platform.testkit.engine.Event;
import org.openqa.selenium.HasCapabilities;

class MobileDevicesTest {

    /**
     * Static and copy-on-write so the template invocations can append to it and the outer test can
     * read it afterwards. It is never cleared, so the final equality holds only for a single run
     * in this JVM.
     */
    private static final List<String> DEVICES = new CopyOnWriteArrayList<>();

    @Capability(key = "platformName", value = "Android")
    @Capability(key = "app", value = "screens/sign-in.xml")
    interface MyApp extends MobileApplication {
    }

    @MobileTestScenario
    static class Devices {

        @TestTemplate
        void eachDevice(
                @Device(description = "small", capabilities = @Capability(key = "deviceName", value = "Pixel 4a"))
                @Device(description = "large", capabilities = @Capability(key = "deviceName", value = "Pixel Tablet"))
                MyApp app) {
            app.startSession();
            try {
                // The device name is read back under the appium: prefix, the key the driver
                // reports it with.
                DEVICES.add((String) ((HasCapabilities) app.getAgent().getDriver()).getCapabilities().getCapability("appium:deviceName"));
            } finally {
                // Closed in finally so a failed read still ends the session.
                app.closeSession();
            }
        }
    }

    @Test
    void devicesOfAParameterRunTheMethodOncePerDevice() {
        List<String> names = EngineTestKit.engine("junit-jupiter").selectors(selectClass(Devices.class)).execute()
                .testEvents().assertStatistics(stats -> stats.succeeded(2).failed(0))
                .finished().stream().map(Event::getTestDescriptor).map(TestDescriptor::getDisplayName).toList();
        // Display names combine the invocation index with each @Device description, in the order
        // the annotations are declared.
        assertEquals(List.of("(1) small", "(2) large"), names);
        assertEquals(List.of("Pixel 4a", "Pixel Tablet"), DEVICES);
    }
}
