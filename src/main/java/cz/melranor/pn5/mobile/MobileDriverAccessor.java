package cz.melranor.pn5.mobile;

import org.openqa.selenium.WebDriver;

/**
 * Provides access to the {@link WebDriver} of the app driver.
 *
 * @see cz.melranor.pn5.mobile.MobileApplicationSupport MobileApplicationSupport
 * @see cz.melranor.pn5.mobile.MobileSupport MobileSupport
 *
 * @deprecated Use {@link MobileAgentAccessor} and {@link MobileAgent} to access the driver instead.
 */
@Deprecated(forRemoval = true, since = "0.5.15")
public interface MobileDriverAccessor {

  /**
   * Scheduled for removal. Callers should reach the driver through MobileAgentAccessor and
   * MobileAgent.
   */
  WebDriver getDriver();

}
