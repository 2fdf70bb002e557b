package cz.melranor.pn5.robot;

import cz.melranor.pn5.core.LogLevel;
import cz.melranor.pn5.core.spring.Core;
import cz.melranor.pn5.core.util.ExtensionUtils;
import cz.melranor.pn5.core.webdriver.Capability;
import cz.melranor.pn5.web.WebApplication;
import cz.melranor.pn5.web.WebApplicationSupport;
import cz.melranor.pn5.win.WindowsApplication;
import cz.melranor.pn5.win.WindowsApplicationSupport;

import java.util.Arrays;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Entry point to Pn5. Used to create proxies for RemoteDriverAgents.
 * It has its own Core module, which is instantiated without test-extension and
 * thus only has reduced functionality.
 */
public class Marvin {

    /**
     * @deprecated Use {@link #bootstrapWindowsApplication(Map)} instead
     *
     * Creates an application proxy without connecting to an external driver.
     */
    @Deprecated(forRemoval = true)
    public static WindowsApplication bootstrapApplication(Map<String, Object> capabilities) {
        // Deprecated alias that only delegates, so behaviour matches the replacement exactly.
        return bootstrapWindowsApplication(capabilities);
    }

    /**
     * @deprecated Use {@link #bootstrapWindowsApplication(Class)} instead
     *
     * Instantiates an application based on type from Capability annotations.
     * The instantiation will connect to its Appium driver.
     *
     * <code>
     * // To get a driver:
     * Reddit reddit = Marvin.bootstrapWindowsApplication(Reddit.class);
     * </code>
     */
    @Deprecated(forRemoval = true)
    public static <APPLICATION_OBJECT extends WindowsApplication> APPLICATION_OBJECT bootstrapApplication(Class<APPLICATION_OBJECT> type) {
        return bootstrapWindowsApplication(type);
    }

    /**
     * Creates an application proxy without connecting to an external driver.
     */
    public static WindowsApplication bootstrapWindowsApplication(Map<String, Object> capabilities) {
        // A null driver URL means no external driver is contacted. Each call gets its own new
        // Core.
        return WindowsApplicationSupport.createProxy(WindowsApplication.class, null, capabilities, new Core());
    }

    /**
     * Instantiates an application based on type from Capability annotations.
     * The instantiation will connect to its Appium driver.
     *
     *
     * To get a driver:
     * <code>
     *     Reddit reddit = Marvin.bootstrapWindowsApplication(Reddit.class);
     * </code>
     */
    public static <APPLICATION_OBJECT extends WindowsApplication>
    APPLICATION_OBJECT bootstrapWindowsApplication(Class<APPLICATION_OBJECT> type) {

        // Each bootstrap builds a separate Core, so proxies do not share config or logger state.
        Core core = new Core();

        // The driver URL depends on both the type and the config and is logged before any proxy is
        // created.
        String driverUrl = ExtensionUtils.getDriverUrl(type, core.getConfig());
        core.getLogger().log(LogLevel.INFO,"Creating proxy for driver of type {} on url: {}", type.getSimpleName(), driverUrl);

        // Capabilities come from all repeatable Capability annotations on the type, collected
        // using this core's config.
        Map<String, Object> capabilities = Arrays.stream(type.getAnnotationsByType(Capability.class))
                .collect(ExtensionUtils.toCapabilitiesMap(core.getConfig()));

        return WindowsApplicationSupport.createProxy(type, driverUrl, capabilities, core);
    }

    /**
     * Creates a web application proxy without connecting to an external driver.
     */
    public static WebApplication bootstrapWebApplication(Map<String, Object> capabilities) {
        return WebApplicationSupport.createProxy(WebApplication.class, null, capabilities, new Core());
    }

    /**
     * Instantiates a web application based on type from Capability annotations.
     * The instantiation will connect to its Appium or Selenium driver.
     *
     * To get a driver:
     * <code>
     *      Reddit reddit = Marvin.bootstrapWebApplication(Reddit.class);
     * </code>
     */
    public static <APPLICATION_OBJECT extends WebApplication>
    APPLICATION_OBJECT bootstrapWebApplication(Class<APPLICATION_OBJECT> type) {
        // Passing null adds nothing, so only the annotation-derived capabilities are used.
        return bootstrapWebApplication(type, null);
    }

    /**
     * Instantiates a web application based on type from Capability annotations.
     * The instantiation will connect to its Appium or Selenium driver.
     * With option to add custom capabilities that will override the ones derived
     * from the type parameter.
     *
     * To get a driver:
     * <code>
     *      Reddit reddit = Marvin.bootstrapWebApplication(Reddit.class);
     * </code>
     *
     * @return web application driver proxy
     */
    public static <APPLICATION_OBJECT extends WebApplication>
    APPLICATION_OBJECT bootstrapWebApplication(Class<APPLICATION_OBJECT> type,
                                               @Nullable Map<String, Object> additionalCapabilities) {

        Core core = new Core();

        String driverUrl = ExtensionUtils.getDriverUrl(type, core.getConfig());
        core.getLogger().log(LogLevel.INFO,"Creating proxy for driver of type {} on url: {}", type.getSimpleName(), driverUrl);

        Map<String, Object> capabilities = Arrays.stream(type.getAnnotationsByType(Capability.class))
                .collect(ExtensionUtils.toCapabilitiesMap(core.getConfig()));

        // putAll runs after the annotations are collected, so an additional entry replaces an
        // annotation entry with the same key. For example, browserName=chrome from an annotation
        // and browserName=firefox passed in gives firefox.
        if (additionalCapabilities != null) {
            capabilities.putAll(additionalCapabilities);
        }

        return WebApplicationSupport.createProxy(type, driverUrl, capabilities, core);
    }

}
