/*
 * Drives a Windows application through a WinAppDriver-style remote server. The constructor opens
 * the session through WinAppDriverCommandExecutor, which has four extra wire commands (clipboard,
 * element size, moveto, mouse click), and retries while the server refuses to create a session.
 * Element actions find the element through the inherited find and act on it. Offset clicks chain
 * element lookup, size, moveto, a half-second pause and a click at the pointer. Each extra command
 * replies with a map whose error key turns into a PumpoException. Lookups map only to XPath, and
 * several text and value operations throw UnsupportedOperationException.
 */
package cz.melranor.pn5.win.winappdriver;

import cz.melranor.pn5.PumpoException;
import cz.melranor.pn5.Utils;
import cz.melranor.pn5.core.Lookup;
import cz.melranor.pn5.core.util.FeatureMapUtils;
import cz.melranor.pn5.core.util.TestUtils;
import cz.melranor.pn5.core.webdriver.AppiumAgent;
import cz.melranor.pn5.win.WindowsAgent;
import cz.melranor.pn5.win.actions.ClickAt;
import cz.melranor.pn5.win.coordinates.Coordinates;
import cz.melranor.pn5.win.winappdriver.patched.WinAppWindowsDriver;

import io.appium.java_client.windows.WindowsDriver;

import java.net.MalformedURLException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.MutableCapabilities;
import org.openqa.selenium.SearchContext;
import org.openqa.selenium.SessionNotCreatedException;
import org.openqa.selenium.remote.CommandInfo;
import org.openqa.selenium.remote.RemoteWebElement;
import org.openqa.selenium.remote.Response;
import org.openqa.selenium.remote.http.HttpMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WinAppDriverAgent extends AppiumAgent implements WindowsAgent {
  private static final Logger LOG = LoggerFactory.getLogger(WinAppDriverAgent.class);

  public static final String NOT_IMPLEMENTED_YET = "not implemented yet";
  /**
   * This message is shared by the operations for which this agent throws
   * UnsupportedOperationException.
   */
  private final WindowsDriver driver;

  private static final String CLIPBOARD_COMMAND = "clipboard";
  private static final String SIZE_COMMAND = "selenium3Size";
  private static final String MOVE_TO_COMMAND = "selenium3MoveTo";
  private static final String CLICK_COMMAND = "selenium3Click";

  /**
   * Filled once in the static block and shared by every instance; :sessionId comes from the
   * session and :elementId from the parameter map given to driver.execute.
   */
  private static final Map<String, CommandInfo> ADDITIONAL_COMMANDS = new HashMap<>();

  static {
    ADDITIONAL_COMMANDS.put(CLIPBOARD_COMMAND, new CommandInfo("/session/:sessionId/clipboard", HttpMethod.GET));
    ADDITIONAL_COMMANDS.put(SIZE_COMMAND, new CommandInfo("/session/:sessionId/element/:elementId/size", HttpMethod.GET));
    ADDITIONAL_COMMANDS.put(MOVE_TO_COMMAND, new CommandInfo("/session/:sessionId/moveto", HttpMethod.POST));
    ADDITIONAL_COMMANDS.put(CLICK_COMMAND, new CommandInfo("/session/:sessionId/click", HttpMethod.POST));
  }

  /**
   * The session is opened in the constructor, so creating an agent already contacts the server at
   * farmUrl.
   */
  public WinAppDriverAgent(final Map<String, Object> capabilities, final String farmUrl) {
    driver = initDriver(capabilities, farmUrl);
  }

  protected WindowsDriver initDriver(final Map<String, Object> capabilities, final String farmUrl) {
    // The pn5:retry-session capability defaults to 2, which allows three attempts: retries goes 2,
    // 1, 0, and the next SessionNotCreatedException is rethrown wrapped.
    int retries = FeatureMapUtils.getInt(capabilities, "pn5:retry-session", 2);
    LOG.info("Will try to initialize WindowsDriver with {} retries", retries);
    final MutableCapabilities caps = new MutableCapabilities();
    // All given capabilities, including the pn5 retry setting, are copied into the session
    // request.
    for (Map.Entry<String, Object> entry : capabilities.entrySet()) {
      caps.setCapability(entry.getKey(), entry.getValue());
    }

    while (true) {
      try {
        final WinAppDriverCommandExecutor executor = new WinAppDriverCommandExecutor(getAdditionalCommands(), URI.create(farmUrl).toURL());
        return new WinAppWindowsDriver(executor, caps);
      } catch (MalformedURLException e) {
        throw new IllegalStateException(e);
      } catch (SessionNotCreatedException e) {
        if (retries <= 0) {
          throw new IllegalStateException("Failed to initialize WindowsDriver", e);
        }
        retries--;
        LOG.warn("Failed to initialize WindowsDriver, attempts left: {}", retries);
        TestUtils.threadSleep(1000);
      }
    }
  }

  protected Map<String, CommandInfo> getAdditionalCommands() {
    return ADDITIONAL_COMMANDS;
  }

  @Override
  public WindowsDriver getDriver() {
    return driver;
  }

  @Override
  public String getClipboard() {
    // Uses the extra GET clipboard command; the reply map carries the text under clipboard or a
    // failure under error.
    Response response = driver.execute(CLIPBOARD_COMMAND);
    @SuppressWarnings("unchecked")
    Map<String, String> responseMap = (Map<String, String>) response.getValue();
    if (responseMap.get("error") != null) {
      LOG.error("Clipboard request returned error: {}", response);
      throw new PumpoException(String.format("Error while getting clipboard received from remote driver: %s", response));
    }
    return responseMap.get("clipboard");
  }

  @Override
  public Dimension getSize(final String selector, final Lookup by) {
    String elementId = getElementId(selector, by);
    return getSize(elementId);
  }

  private String getElementId(final String selector, final Lookup by) {
    // Uses a fixed timeout of 10 rather than the caller's; the RemoteWebElement id is what the
    // size and moveto commands need.
    return ((RemoteWebElement) find(selector, by, 10)).getId();
  }

  @Override
  public void clickAt(String selector, Lookup by, Coordinates coordinates, int timeout) {
    clickAt(selector, by, coordinates, ClickAt.Corner.TOPLEFT, timeout);
  }

  @Override
  public void clickAt(String selector, Lookup by, Coordinates coordinates, ClickAt.Corner relativeTo, int timeout) {
    String elementId = getElementId(selector, by);
    // The size is needed because offsets for the other corners are rebuilt from the top-left one.
    Dimension size = getSize(elementId);

    long dx = coordinates.dx;
    long dy = coordinates.dy;

    // Example: for a 200 by 50 element, offset (-10, 5) from TOPRIGHT gives dx 190 and dy 5; from
    // BOTTOMRIGHT it would give (190, 55).
    switch (relativeTo) {
      case TOPLEFT:
        break;
      case BOTTOMRIGHT:
        dx += size.width;
        dy += size.height;
        break;
      case BOTTOMLEFT:
        dy += size.height;
        break;
      case TOPRIGHT:
        dx += size.width;
        break;
    }

    // The argument order is y then x, matching moveTo's signature.
    moveTo(elementId, dy, dx);
    // click() presses the button wherever the pointer is, so it has to come after moveTo; a
    // half-second pause separates the two.
    TestUtils.threadSleep(500);
    click();
  }

  private Dimension getSize(final String elementId) {
    Response response = driver.execute(SIZE_COMMAND, Map.of("elementId", elementId));
    @SuppressWarnings("unchecked")
    Map<String, Long> responseMap = (Map<String, Long>) response.getValue();
    if (responseMap.get("error") != null) {
      LOG.error("Get element size request returned error: {}", response);
      throw new PumpoException(String.format("Error while getting size of element received from remote driver: %s", response));
    }
    // Width and height arrive as JSON numbers read as Long; intValue narrows them for Dimension.
    return new Dimension(responseMap.get("width").intValue(), responseMap.get("height").intValue());
  }

  private void moveTo(String elementId, Long yOffset, Long xOffset) {
    // Offsets are sent as longs together with the element id, and the reply is checked the same
    // way as for the other extra commands.
    Response response = driver.execute(MOVE_TO_COMMAND, Map.of("element", elementId, "yoffset", yOffset, "xoffset", xOffset));
    @SuppressWarnings("unchecked")
    Map<String, String> responseMap = (Map<String, String>) response.getValue();
    if (responseMap.get("error") != null) {
      LOG.error("MoveTo request returned error: {}", response);
      throw new PumpoException(String.format("Error while moving to coordinates received from remote driver: %s", response));
    }
  }

  private void click() {
    // Button 0 is the left mouse button in the wire protocol's click command.
    Response response = driver.execute(CLICK_COMMAND, Map.of("button", 0));
    @SuppressWarnings("unchecked")
    Map<String, String> responseMap = (Map<String, String>) response.getValue();
    if (responseMap.get("error") != null) {
      LOG.error("Click request returned error: {}", response);
      throw new PumpoException(String.format("Error while clicking on mouse location received from remote driver: %s", response));
    }
  }

  @Override
  public void click(final String selector, final Lookup by, int timeout, boolean tryCoordinates) {
    find(selector, by, timeout).click();
  }

  @Override
  public void doubleClick(final String selector, final Lookup by, int timeout, boolean tryCoordinates) {
    // A double click here is two separate clicks, and each one looks the element up again with the
    // full timeout.
    click(selector, by, timeout, false);
    click(selector, by, timeout, false);
  }

  @Override
  public void click(final SearchContext context, final String selector, final Lookup by, int timeout, boolean tryCoordinates) {
    find(context, selector, by, timeout).click();
  }

  @Override
  public void scrollIntoView(String selector, Lookup by, int timeout) {
    throw new UnsupportedOperationException("This agent does not support scrollIntoView() method");
  }

  @Override
  public void sendKeys(final String selector, final Lookup by, final String keysToSend, int timeout) {
    find(selector, by, timeout).sendKeys(keysToSend);
  }

  @Override
  public void setValue(String selector, Lookup by, String value, int timeout, boolean byTyping) {
    throw new UnsupportedOperationException(NOT_IMPLEMENTED_YET);
  }

  @Override
  public String getText(String selector, Lookup by, int timeout) {
    throw new UnsupportedOperationException(NOT_IMPLEMENTED_YET);
  }

  @Override
  public String getAttribute(String selector, Lookup by, String attributeName, int timeout) {
    throw new UnsupportedOperationException(NOT_IMPLEMENTED_YET);
  }

  @Override
  public Function<String, By> translateLookup(Lookup by) {
    by = Utils.getDefaultLookupValue(driver.getCapabilities(), by);
    // After by has been resolved against the driver capabilities, only XPATH and DEFAULT map to
    // By.xpath; any other value throws below.
    switch (by) {
      case XPATH:
      case DEFAULT:
        return By::xpath;
    }
    throw new UnsupportedOperationException(String.format("We do not support Lookup '%s' for windows applications", by.name()));
  }

  @Override
  public String getUrl() {
    throw new UnsupportedOperationException(NOT_IMPLEMENTED_YET);
  }
}
