/*
 * Turns annotations on page-interface methods into WindowsAgent calls.
 * WindowsProxyInvocationHandler calls the package-private do* methods for each proxied method.
 * Each method reads its annotations, builds the final selector from the annotation value and the
 * call arguments via processSelector, logs, and acts through the shared agent. Repeatable
 * annotations are read with getAnnotationsByType, so several on one method run one after another
 * in that order. Clipboard text ends up in the core's global or local store.
 */
package cz.melranor.pn5.win;

import cz.melranor.pn5.actions.Click;
import cz.melranor.pn5.actions.ClickImage;
import cz.melranor.pn5.actions.DoubleClick;
import cz.melranor.pn5.actions.MaximizeWindow;
import cz.melranor.pn5.core.CoreAccessor;
import cz.melranor.pn5.core.webdriver.ProxyFactory;
import cz.melranor.pn5.core.webdriver.PumpoProxy;
import cz.melranor.pn5.remote.ocr.OcrAgent;
import cz.melranor.pn5.remote.ocr.OcrResponse;
import cz.melranor.pn5.win.actions.ClickAt;
import cz.melranor.pn5.win.actions.StoreClipboardContent;
import cz.melranor.pn5.win.coordinates.Coordinates;

import java.lang.reflect.Method;
import java.util.Arrays;

public class WindowsProxyFactory extends ProxyFactory {
  private final WindowsAgent agent;
  /**
   * Only set by the three-argument constructor; when it is absent, doClickByImageLocation refuses
   * to run.
   */
  private OcrAgent ocrAgent;

  public WindowsProxyFactory(final WindowsAgent agent, CoreAccessor core) {
    super(agent, core);
    this.agent = agent;
  }

  public WindowsProxyFactory(final WindowsAgent agent, OcrAgent ocrAgent, CoreAccessor core) {
    super(agent, core);
    this.agent = agent;
    this.ocrAgent = ocrAgent;
  }

  @Override
  protected PumpoProxy getInvocationHandler() {
    return new WindowsProxyInvocationHandler(this, core, agent);
  }

  void doClick(Method method, Object[] args) {
    Arrays.stream(method.getAnnotationsByType(Click.class))
        .forEach(annotation -> {
          final String finalSelector = processSelector(annotation.value(), args, 0, annotation);
          LOG.debug("{} > @Click for {} by {} for option with timeout {}s", getAnnotatedElementShortName(method), finalSelector, annotation.by(), annotation.timeout());
          agent.click(finalSelector, annotation.by(), annotation.timeout(), annotation.tryCoordinates());
        });
  }

  void doDoubleClick(Method method, Object[] args) {
    Arrays.stream(method.getAnnotationsByType(DoubleClick.class))
        .forEach(annotation -> {
          final String finalSelector = processSelector(annotation.value(), args, 0, annotation);
          LOG.debug("{} > @DoubleClick for {} by {} for option with timeout {}s", getAnnotatedElementShortName(method), finalSelector, annotation.by(), annotation.timeout());
          agent.doubleClick(finalSelector, annotation.by(), annotation.timeout(), annotation.tryCoordinates());
        });
  }

  void failDoingMaximizeWindow(Method method, Object[] args) {
    // The invocation handler calls this first, so a method carrying @MaximizeWindow fails before
    // any of its click annotations run.
    if (method.getAnnotation(MaximizeWindow.class) != null) {
      throw new UnsupportedOperationException("@MaximizeWindow is not ready yet on windows");
    }
  }

  void doClickByImageLocation(Method method, Object[] args) {
    ClickImage[] clicks = method.getAnnotationsByType(ClickImage.class);
    // This is checked before the loop, so a missing OCR agent fails the call before any screenshot
    // is taken.
    if (clicks.length != 0 && ocrAgent == null) {
      throw new IllegalStateException("You cannot use this annotation without configuring OcrDriver");
    }
    Arrays.stream(clicks)
        .forEach(annotation -> {
          final String finalSelector = processSelector(annotation.selector(), args, 0, annotation);
          // The OCR agent matches a screenshot of the element found by the selector against the
          // bytes from readImage; the returned button centre becomes a click offset.
          byte[] elementScreenshot = agent.takeScreenshot(finalSelector, annotation.by());
          OcrResponse ocrResponse = ocrAgent.findImage(elementScreenshot, readImage());
          OcrResponse.Coordinates coordinates = ocrResponse.buttonCenter();
          LOG.debug("{} > @ClickImage for {} by {} for option with timeout {}s", getAnnotatedElementShortName(method), finalSelector, annotation.by(), annotation.timeout());
          // The centre is truncated to int, so an x of 12.7 gives an offset of 12; in
          // WinAppDriverAgent, clickAt without a corner measures from the element's top-left
          // corner.
          agent.clickAt(finalSelector, annotation.by(), Coordinates.of((int) coordinates.x(), (int) coordinates.y()), annotation.timeout());
        });
  }

  private byte[] readImage() {
    //@TODO Not ready yet
    return new byte[0];
  }

  void doClickAt(Method method, Object[] args) {
    Arrays.stream(method.getAnnotationsByType(ClickAt.class))
        .forEach(annotation -> {
          final String finalSelector = processSelector(annotation.value(), args, 0, annotation);
          ClickAt.Corner corner = annotation.relativeTo();
          LOG.debug("{} > @ClickAt for {} by {} for option with timeout {}s", getAnnotatedElementShortName(method), finalSelector, annotation.by(), annotation.timeout());
          // dx and dy are offsets from the corner given by relativeTo; the agent adds the
          // element's width or height as that corner needs.
          agent.clickAt(finalSelector, annotation.by(), Coordinates.of(annotation.dx(), annotation.dy()), corner,
              annotation.timeout());
        });
  }

  @Override
  protected void doSendKeys(Method method, Object[] args) {
    super.doSendKeys(method, args);
  }

  protected void doStoreClipboardContent(Method method, Object[] args) {
    StoreClipboardContent annotation = method.getAnnotation(StoreClipboardContent.class);
    if (annotation != null) {
      // The key is taken from the last argument, so the method needs at least one; a null argument
      // becomes the key "null" through String.valueOf.
      if (args == null) {
        throw new IllegalArgumentException("@StoreClipboardContent requires at least one parameter");
      }
      String key = String.valueOf(args[args.length - 1]);
      LOG.debug("{} > @StoreClipboardContent to be stored at key {}", getAnnotatedElementShortName(method), key);
      String text = agent.getClipboard();
      if (annotation.globalStore()) {
        core.getGlobalStore().store(key, text);
      } else {
        core.getLocalStore().store(key, text);
      }
    }
  }

  void close() {
    // Quits the agent's driver, which ends the remote session behind this factory.
    agent.getDriver().quit();
  }
}
