/*
 * Static entry points that build Windows or web application proxies. Each call makes its own Core
 * and passes it, with a driver URL and a capabilities map, to the matching support class's
 * createProxy. Map overloads pass a null URL and the base interface type. Class overloads read the
 * URL from the type and config, and build the map from the type's Capability annotations.
 */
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

public class Marvin {

  /**
   * Forwards to bootstrapWindowsApplication and is marked for removal.
   */
  @Deprecated(forRemoval = true)
  public static WindowsApplication bootstrapApplication(Map<String, Object> capabilities) {
    return bootstrapWindowsApplication(capabilities);
  }

  @Deprecated(forRemoval = true)
  public static <APPLICATION_OBJECT extends WindowsApplication> APPLICATION_OBJECT bootstrapApplication(
      Class<APPLICATION_OBJECT> type) {
    return bootstrapWindowsApplication(type);
  }

  public static WindowsApplication bootstrapWindowsApplication(
      Map<String, Object> capabilities) {
    // The driver URL is null here, so the caller's map is the only input besides a new Core.
    return WindowsApplicationSupport.createProxy(WindowsApplication.class, null, capabilities, new Core());
  }

  public static <APPLICATION_OBJECT extends WindowsApplication> APPLICATION_OBJECT bootstrapWindowsApplication(
      Class<APPLICATION_OBJECT> type) {

    // Each call builds a new Core, so two proxies made by separate calls never share one Core
    // instance.
    Core core = new Core();
    String driverUrl = ExtensionUtils.getDriverUrl(type, core.getConfig());
    core.getLogger().log(LogLevel.INFO, "Creating proxy for driver of type {} on url: {}", type.getSimpleName(), driverUrl);

    //collect all capabilities declared on the type
    Map<String, Object> capabilities = Arrays.stream(type.getAnnotationsByType(Capability.class))
        .collect(ExtensionUtils.toCapabilitiesMap(core.getConfig()));

    // The same Core that gave the URL and resolved the capabilities goes into the proxy.
    return WindowsApplicationSupport.createProxy(type, driverUrl, capabilities, core);
  }

  public static WebApplication bootstrapWebApplication(
      Map<String, Object> capabilities) {
    // Web version of the map overload, again with a null driver URL.
    return WebApplicationSupport.createProxy(WebApplication.class, null, capabilities, new Core());
  }

  public static <APPLICATION_OBJECT extends WebApplication> APPLICATION_OBJECT bootstrapWebApplication(
      Class<APPLICATION_OBJECT> type) {

    // Follows the Windows class overload step for step, but ends in WebApplicationSupport.
    Core core = new Core();
    String driverUrl = ExtensionUtils.getDriverUrl(type, core.getConfig());
    core.getLogger().log(LogLevel.INFO, "Creating proxy for driver of type {} on url: {}", type.getSimpleName(), driverUrl);

    //collect all capabilities declared on the type
    Map<String, Object> capabilities = Arrays.stream(type.getAnnotationsByType(Capability.class))
        .collect(ExtensionUtils.toCapabilitiesMap(core.getConfig()));

    return WebApplicationSupport.createProxy(type, driverUrl, capabilities, core);
  }
}
