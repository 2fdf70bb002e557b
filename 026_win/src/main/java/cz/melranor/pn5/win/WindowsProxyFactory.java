/*
 * Turns action annotations on window-object methods into calls on a WindowsAgent. The invocation
 * handler it creates calls the do methods for each proxied method. Each do method reads the
 * annotations of its type, resolves the selector against the call arguments and calls the agent.
 * Image clicks also need an OcrAgent, which only the three-argument constructor supplies.
 * Clipboard text goes to the global or local store of the core.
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
    private OcrAgent ocrAgent;

    public WindowsProxyFactory(WindowsAgent agent, CoreAccessor core) {
        super(agent, core);
        this.agent = agent;
    }

    public WindowsProxyFactory(WindowsAgent agent, OcrAgent ocrAgent, CoreAccessor core) {
        super(agent, core);
        this.agent = agent;
        this.ocrAgent = ocrAgent;
    }

    /**
     * Each handler gets this factory and the same agent, so every proxy it creates acts on one
     * driver session.
     */
    protected PumpoProxy getInvocationHandler() {
        return new WindowsProxyInvocationHandler(this, core, agent);
    }

    void doClick(Method method, Object[] params) {
        Arrays.stream(method.getAnnotationsByType(Click.class)).forEach(annotation -> {
            String finalSelector = processSelector(annotation.value(), params, 0, annotation);

            LOG.debug("{} > @Click for {} by {} for option with timeout {}s",
                    getAnnotatedElementShortName(method),
                    finalSelector,
                    annotation.by(),
                    annotation.timeout());

            agent.click(finalSelector, annotation.by(), annotation.timeout(), annotation.tryCoordinates());
        });
    }

    void doDoubleClick(Method method, Object[] params) {
        Arrays.stream(method.getAnnotationsByType(DoubleClick.class)).forEach(annotation -> {
            String finalSelector = processSelector(annotation.value(), params, 0, annotation);

            LOG.debug("{} > @DoubleClick for {} by {} for option with timeout {}s",
                    getAnnotatedElementShortName(method),
                    finalSelector,
                    annotation.by(),
                    annotation.timeout());

            agent.doubleClick(finalSelector, annotation.by(), annotation.timeout(), annotation.tryCoordinates());
        });
    }

    void failDoingMaximizeWindow(Method method, Object[] params) {
        if (method.getAnnotation(MaximizeWindow.class) != null) {
            throw new UnsupportedOperationException("@MaximizeWindow is not ready yet on windows");
        }
    }

    void doClickByImageLocation(Method method, Object[] params) {
        ClickImage[] clicks = method.getAnnotationsByType(ClickImage.class);

        // The check comes before the loop, so no element is clicked when OCR is missing. Methods
        // without @ClickImage pass whatever the OCR state.
        if (clicks.length != 0 && ocrAgent == null) {
            throw new IllegalStateException("You cannot use this annotation without configuring OcrDriver");
        }

        Arrays.stream(clicks).forEach(annotation -> {
            String finalSelector = processSelector(annotation.selector(), params, 0, annotation);

            // Gets an element screenshot and asks OCR where the image lies within it. The button
            // centre is cast to int and then used as the click offset on that same element.
            byte[] elementScreenshot = agent.takeScreenshot(finalSelector, annotation.by());
            OcrResponse ocrResponse = ocrAgent.findImage(elementScreenshot, readImage());
            OcrResponse.Coordinates coordinates = ocrResponse.buttonCenter();

            LOG.debug("{} > @ClickImage for {} by {} for option with timeout {}s",
                    getAnnotatedElementShortName(method),
                    finalSelector,
                    annotation.by(),
                    annotation.timeout());
            agent.clickAt(finalSelector, annotation.by(), Coordinates.of((int) coordinates.x(), (int) coordinates.y()), annotation.timeout());
        });
    }

    private byte[] readImage() {
        return new byte[0];
    }

    void doClickAt(Method method, Object[] params) {
        Arrays.stream(method.getAnnotationsByType(ClickAt.class)).forEach(annotation -> {
            String finalSelector = processSelector(annotation.value(), params, 0, annotation);

            // The dx and dy offsets are measured from this corner of the element.
            ClickAt.Corner corner = annotation.relativeTo();

            LOG.debug("{} > @ClickAt for {} by {} for option with timeout {}s",
                    getAnnotatedElementShortName(method),
                    finalSelector,
                    annotation.by(),
                    annotation.timeout());
            agent.clickAt(finalSelector, annotation.by(), Coordinates.of(annotation.dx(), annotation.dy()), corner, annotation.timeout());

        });
    }

    @Override
    protected void doSendKeys(Method method, Object[] params) {
        super.doSendKeys(method, params);
    }

    /**
     * A proxied method with no parameters gets null for args, so it is rejected here rather than
     * failing on the array access.
     */
    protected void doStoreClipboardContent(Method method, Object[] args) {
        StoreClipboardContent annotation = method.getAnnotation(StoreClipboardContent.class);
        if (annotation != null) {
            if (args == null) {
                throw new IllegalArgumentException("@StoreClipboardContent requires at least one parameter");
            }

            // The key is always the last argument: for args {"x", "clip"} the key is "clip", and a
            // null last argument becomes the key "null".
            String key = String.valueOf(args[args.length - 1]);

            LOG.debug("{} > @StoreClipboardContent to be stored at key {}",
                    getAnnotatedElementShortName(method),
                    key);

            String text = agent.getClipboard();

            // globalStore chooses the global store over the test-local one, and the key is the
            // same in both cases.
            if (annotation.globalStore()) {
                core.getGlobalStore().store(key, text);
            } else {
                core.getLocalStore().store(key, text);
            }
        }
    }

    /**
     * Quits the underlying driver, which ends the remote session.
     */
    void close() {
        agent.getDriver().quit();
    }
}
