/*
 * Declares the Windows-specific agent contract on top of InteractiveRemoteDriverAgent: it narrows
 * getDriver to WindowsDriver and adds clicks at an offset, context-scoped clicks and clipboard
 * reading.
 */
package cz.melranor.pn5.win;

import cz.melranor.pn5.core.Lookup;
import cz.melranor.pn5.core.webdriver.InteractiveRemoteDriverAgent;
import cz.melranor.pn5.win.actions.ClickAt;
import cz.melranor.pn5.win.coordinates.Coordinates;

import io.appium.java_client.windows.WindowsDriver;

import org.openqa.selenium.SearchContext;

public interface WindowsAgent extends InteractiveRemoteDriverAgent {
  @Override
  WindowsDriver getDriver();

  void clickAt(String selector, Lookup by, Coordinates coordinates, int timeout);

  /**
   * Coordinates are offsets from the chosen corner of the element found by selector; in
   * WinAppDriverAgent the overload without a corner uses TOPLEFT.
   */
  void clickAt(String selector, Lookup by, Coordinates coordinates, ClickAt.Corner corner, int timeout);

  @Override
  void click(String selector, Lookup by, int timeout, boolean tryCoordinates);

  void click(SearchContext context, String selector, Lookup by, int timeout, boolean tryCoordinates);

  String getClipboard();
}
