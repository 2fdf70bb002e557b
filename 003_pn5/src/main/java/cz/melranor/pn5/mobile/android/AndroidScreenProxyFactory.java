/*
 * Builds dynamic proxies for screen interfaces whose methods are described by annotations, and
 * carries those annotations out against an Android session through UiAutomator selectors. init
 * first runs the class-level @Wait and @StoreElementContent of the interfaces that
 * ReflectionUtils.getInterfaces returns, then returns a proxy whose handler applies each called
 * method's annotations in a fixed order: waits, presence checks, content checks, stores, value
 * setting, taps and then an optional default-method action. Every element lookup polls through
 * waitUntil until the element is displayed or the timeout runs out. A non-void result comes from
 * the action, a @GetElementContent text, the proxy itself or a new screen proxy, and WebDriver
 * failures are rethrown as AssertionError.
 */
package cz.melranor.pn5.mobile.android;

import cz.melranor.pn5.core.Core;
import cz.melranor.pn5.core.CoreAccessor;
import cz.melranor.pn5.core.LogLevel;
import cz.melranor.pn5.core.util.ReflectionUtils;
import cz.melranor.pn5.mobile.AssertElementContent;
import cz.melranor.pn5.mobile.AssertElementPresent;
import cz.melranor.pn5.mobile.ExtendedAction;
import cz.melranor.pn5.mobile.GetElementContent;
import cz.melranor.pn5.mobile.Lookup;
import cz.melranor.pn5.mobile.MobileSupport;
import cz.melranor.pn5.mobile.SetValue;
import cz.melranor.pn5.mobile.StoreElementContent;
import cz.melranor.pn5.mobile.Tap;
import cz.melranor.pn5.mobile.Wait;
import cz.melranor.pn5.mobile.android.uiautomator.Scroll;
import cz.melranor.pn5.mobile.android.uiautomator.Select;

import io.appium.java_client.AppiumFluentWait;
import io.appium.java_client.MobileBy;
import io.appium.java_client.android.AndroidDriver;
import io.appium.java_client.android.AndroidElement;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Assertions;
import org.openqa.selenium.NotFoundException;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.remote.RemoteWebElement;

public final class AndroidScreenProxyFactory {

    /**
     * In seconds; waitUntil turns it into a Duration, so a lookup allows about 25 polls spaced 200
     * ms apart.
     */
    public static final int DEFAULT_LOOKUP_TIMEOUT = 5;

    private AndroidScreenProxyFactory() {
        super();
    }

    public static <SCREEN> SCREEN init(Class<SCREEN> screen, AndroidDriver<AndroidElement> driver, Core core) {
        if (!screen.isInterface()) {
            // java.lang.reflect.Proxy can implement only interfaces.
            throw new IllegalStateException("SCREEN object must be an interface!");
        }

        // Runs once per init, before any method is called, so a screen reached again through a
        // return value waits and stores again.
        processClassAnnotations(screen, driver, core);

        return (SCREEN) Proxy.newProxyInstance(
                Thread.currentThread().getContextClassLoader(),
                new Class[]{screen},
                new PageInvocationHandler(driver, core));
    }

    private static <SCREEN> void processClassAnnotations(Class<SCREEN> screen, AndroidDriver<AndroidElement> driver, Core core) {
        List<Class<?>> interfaces = ReflectionUtils.getInterfaces(screen);

        // Every @Wait on every interface runs before any class-level @StoreElementContent.
        interfaces.stream()
                .flatMap(i -> Arrays.stream(i.getAnnotationsByType(Wait.class)))
                .forEach(w -> doWait(w, driver));

        interfaces.stream()
                .flatMap(i -> Arrays.stream(i.getAnnotationsByType(StoreElementContent.class)))
                .forEach(s -> doStoreElementContent(s, driver, core, null));
    }

    private static void doWait(Wait wait, AndroidDriver<AndroidElement> driver) {
        Optional.of(wait.value())
                .filter(StringUtils::isNotBlank)
                .map(v -> waitTillDisplayed(driver, v, wait.by(), wait.timeout()))
                .orElseGet(() -> {
                    try {
                        TimeUnit.SECONDS.sleep(wait.timeout());
                    } catch (InterruptedException e) {
                        // ignoring
                    }
                    // orElseGet needs a result of the mapped type; the null is discarded.
                    return null;
                });
    }

    private static void doWait(AndroidDriver<AndroidElement> driver, Method method) {
        Arrays.stream(method.getAnnotationsByType(Wait.class)).forEach(w -> doWait(w, driver));
    }

    /**
     * The selector is a format template filled with the method's arguments; value "item_%s" called
     * with "3" looks up "item_3". Presence is asserted only by the wait: if nothing is displayed
     * within 5 seconds it throws a TimeoutException, a WebDriverException that the handler turns
     * into AssertionError.
     */
    private static void assertElementPresent(AssertElementPresent check, AndroidDriver<AndroidElement> driver, Object[] args) {
        Optional.of(check.value())
                .filter(StringUtils::isNotBlank)
                .map(v -> String.format(v, args))
                .map(v -> waitTillDisplayed(driver, v, check.by(), DEFAULT_LOOKUP_TIMEOUT));
    }

    private static void assertElementPresent(AndroidDriver<AndroidElement> driver, Method method, Object[] args) {
        Arrays.stream(method.getAnnotationsByType(AssertElementPresent.class)).forEach(w -> assertElementPresent(w, driver, args));
    }

    /**
     * The lookup string is used as written here; the argument value is the text the element must
     * show.
     */
    private static void assertElementContent(AssertElementContent check, String value, AndroidDriver<AndroidElement> driver) {
        Optional.of(check.value())
                .filter(StringUtils::isNotBlank)
                .map(v -> waitTillDisplayed(driver, v, check.by(), DEFAULT_LOOKUP_TIMEOUT))
                .ifPresent(e -> Assertions.assertEquals(value, e.getText()));
    }

    private static void assertElementContent(AndroidDriver<AndroidElement> driver, Method method, Object[] args) {
        AssertElementContent[] checks = method.getAnnotationsByType(AssertElementContent.class);
        if (ArrayUtils.isEmpty(checks)) {
            return;
        }
        // Annotation i is paired with argument i, so their counts must match; with two annotations
        // and arguments ("a", "b") the first element must read "a" and the second "b".
        Assertions.assertEquals(checks.length, args.length);

        IntStream.range(0, args.length)
                .forEach(i -> assertElementContent(checks[i], String.valueOf(args[i]), driver));
    }

    /**
     * globalStore picks core.storeGlobal over core.store for the element's text under key; a blank
     * value stores nothing.
     */
    private static void doStoreElementContent(StoreElementContent store, AndroidDriver<AndroidElement> driver, Core core, Object[] args) {
        Optional.of(store.value())
                .filter(StringUtils::isNotBlank)
                .map(t -> String.format(t, args))
                .map(v -> waitTillDisplayed(driver, v, store.by(), DEFAULT_LOOKUP_TIMEOUT))
                .ifPresent(v -> {
                    if (store.globalStore()) {
                        core.storeGlobal(store.key(), v.getText());
                    } else {
                        core.store(store.key(), v.getText());
                    }
                });
    }

    private static void doStoreElementContent(AndroidDriver<AndroidElement> driver, Core core, Method method, Object[] args) {
        StoreElementContent[] stores = method.getAnnotationsByType(StoreElementContent.class);
        // Every store gets the whole argument array, not one argument each; the note is logged
        // only when there are arguments and more than one store.
        if (ArrayUtils.isNotEmpty(args) && ArrayUtils.getLength(stores) > 1) {
            core.log(LogLevel.INFO, "arguments passed to repeated @StoreElementContent annotation will be repeated for each");
        }
        Arrays.stream(stores).forEach(s -> doStoreElementContent(s, driver, core, args));
    }

    /**
     * scrollIntoView chooses a scrolling lookup inside the optional container instead of a plain
     * wait; the element then receives the argument text.
     */
    private static void doSetValue(SetValue setValue, String value, AndroidDriver<AndroidElement> driver) {
        Optional.of(setValue)
                .filter(t -> StringUtils.isNotBlank(t.value()))
                .map(t -> t.scrollIntoView()
                        ? waitTillDisplayedThenScrollTo(driver, t.value(), t.by(), t.container(), t.containerBy(), DEFAULT_LOOKUP_TIMEOUT)
                        : waitTillDisplayed(driver, t.value(), t.by(), DEFAULT_LOOKUP_TIMEOUT))
                .ifPresent(e -> e.setValue(value));
    }

    private static void doSetValue(AndroidDriver<AndroidElement> driver, Method method, Object[] args) {
        SetValue[] values = method.getAnnotationsByType(SetValue.class);
        if (ArrayUtils.isEmpty(values)) {
            return;
        }
        // Same pairing as for content checks: one @SetValue per argument, in order.
        Assertions.assertEquals(values.length, args.length);

        IntStream.range(0, args.length)
                .forEach(i -> doSetValue(values[i], String.valueOf(args[i]), driver));
    }

    /**
     * Works like doSetValue but clicks the element; a blank value skips the tap.
     */
    private static void doTap(Tap tap, AndroidDriver<AndroidElement> driver) {
        Optional.of(tap)
                .filter(t -> StringUtils.isNotBlank(t.value()))
                .map(t -> t.scrollIntoView()
                        ? waitTillDisplayedThenScrollTo(driver, t.value(), t.by(), t.container(), t.containerBy(), DEFAULT_LOOKUP_TIMEOUT)
                        : waitTillDisplayed(driver, t.value(), t.by(), DEFAULT_LOOKUP_TIMEOUT))
                .ifPresent(RemoteWebElement::click);
    }

    private static void doTap(AndroidDriver<AndroidElement> driver, Method method) {
        Arrays.stream(method.getAnnotationsByType(Tap.class)).forEach(c -> doTap(c, driver));
    }

    private static Optional<Object> doCustomAction(AndroidDriver<AndroidElement> driver, Object proxy, Method method, Object[] args) {
        // Runs only when the method is both a default method and annotated @ExtendedAction. A
        // non-null return value is the call's result; otherwise it comes from handleReturnType.
        return Optional.of(method)
                .filter(m -> m.isAnnotationPresent(ExtendedAction.class))
                .filter(Method::isDefault)
                .map(m -> invokeDefaultMethod(driver, proxy, m, args));
    }

    /**
     * translateLookup is applied afresh on every poll. Returning null makes the wait poll again,
     * and a missing element throws NoSuchElementException, a NotFoundException the wait ignores.
     */
    private static AndroidElement waitTillDisplayed(AndroidDriver<AndroidElement> driver, String element, Lookup by, int timeout) {
        return waitUntil(
                driver,
                timeout,
                d -> Optional.ofNullable(d.findElementByAndroidUIAutomator(translateLookup(by, driver).apply(element).build()))
                        .filter(RemoteWebElement::isDisplayed)
                        .orElse(null));
    }

    private static AndroidElement waitTillDisplayedThenScrollTo(
            AndroidDriver<AndroidElement> driver, String item, Lookup by, String container, Lookup containerBy, int timeout) {

        // Without a container the parent is an empty Select and the child is built without
        // withParent.
        Select parent = StringUtils.isNotBlank(container)
                ? translateLookup(containerBy, driver).apply(container)
                : new Select();
        Select child = StringUtils.isNotBlank(container)
                ? translateLookup(by, driver).apply(item).withParent(parent)
                : translateLookup(by, driver).apply(item);

        // Each poll scrolls the container until the child shows, and the element it finds is the
        // one returned once displayed.
        String scroll = new Scroll(parent, 5).toItem(child);
        return waitUntil(
                driver,
                timeout,
                d -> Optional.ofNullable(d.findElementByAndroidUIAutomator(scroll))
                        .filter(RemoteWebElement::isDisplayed)
                        .orElse(null));
    }

    /**
     * until returns eval's first non-null result; when the timeout passes first, FluentWait throws
     * TimeoutException.
     */
    private static AndroidElement waitUntil(
            AndroidDriver<AndroidElement> driver, int timeout, Function<AndroidDriver<AndroidElement>, AndroidElement> eval) {
        return (AndroidElement) new AppiumFluentWait<>(driver)
                .pollingEvery(Duration.ofMillis(200))
                .ignoring(NotFoundException.class)
                .withTimeout(Duration.ofSeconds(timeout))
                .until(eval);
    }

    /**
     * The suppliers are evaluated lazily in this order and the first non-empty result wins. A
     * method returning its own screen interface gets the proxy back, which allows chaining; one
     * returning another interface outside java.* gets a new screen proxy through init, which runs
     * that interface's class-level annotations. If none applies, the call fails with
     * IllegalStateException.
     */
    private static Object handleReturnType(AndroidDriver<AndroidElement> driver, Core core, Object proxy, Method method, Optional<Object> result) {
        return Stream.<Supplier<Optional<?>>>of(
                () -> result,
                () -> Arrays.stream(method.getAnnotationsByType(GetElementContent.class))
                        .filter(a -> StringUtils.isNotBlank(a.value()))
                        .findFirst()
                        .map(a -> waitTillDisplayed(driver, a.value(), a.by(), DEFAULT_LOOKUP_TIMEOUT).getText()),
                () -> Optional.of(method.getReturnType()).filter(t -> t.isInstance(proxy)).map(t -> proxy),
                () -> Optional.of(method.getReturnType())
                        .filter(Class::isInterface)
                        .filter(t -> !t.getPackage().getName().startsWith("java."))
                        .map(t -> init(t, driver, core)))
                .map(Supplier::get)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("Failed to instantiate return value"));
    }

    /**
     * Any Throwable, assertion failures included, becomes a new AssertionError carrying the method
     * name, the driver's current URL and the original message.
     */
    private static <TYPE> TYPE invokeDefaultMethod(AndroidDriver<AndroidElement> driver, Object proxy, Method method, Object[] args) {
        try {
            return (TYPE) ReflectionUtils.invokeProxyDefaultMethod(proxy, method, args);
        } catch (Throwable e) {
            throw new AssertionError(
                    String.format("Error invoking method '%s#%s' (url: %s). Error message: %s",
                            method.getDeclaringClass().getSimpleName(),
                            method.getName(),
                            driver.getCurrentUrl(),
                            e.getMessage()));
        }
    }

    /**
     * For XPATH, the element is located right away and its resourceId attribute is used.
     * AUTOMATOR_COMMAND passes the raw string unchanged. Any unlisted lookup is treated as a
     * resource id.
     */
    private static Function<String, Select> translateLookup(Lookup lookup, AndroidDriver<AndroidElement> driver) {
        // Each branch returns a function, so the lookup runs only when it is applied; for XPATH
        // this means the xpath search runs on every poll of waitTillDisplayed.
        switch (lookup) {
            case CLASS_NAME:
                return v -> new Select().className(v);
            case XPATH:
                return v -> {
                    String idFromXpath = driver.findElement(MobileBy.xpath(v)).getAttribute("resourceId");
                    return new Select().resourceId(idFromXpath);
                };
            case TEXT:
                return v -> new Select().text(v);
            case DESCRIPTION:
                return v -> new Select().description(v);
            case AUTOMATOR_COMMAND:
                return v -> new Select(v);
            default:
                return v -> new Select().resourceId(v);
        }
    }

    /**
     * Holds the driver and core that every screen proxy built from one init chain shares.
     */
    private static class PageInvocationHandler implements InvocationHandler {

        private final AndroidDriver<AndroidElement> driver;
        private final Core core;

        public PageInvocationHandler(AndroidDriver<AndroidElement> driver, Core core) {
            this.driver = driver;
            this.core = core;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
            // CoreAccessor and MobileSupport calls are forwarded directly and skip all annotation
            // processing.
            if (CoreAccessor.class.equals(method.getDeclaringClass())) {
                return method.invoke(core, args);
            }

            if (MobileSupport.class.equals(method.getDeclaringClass())) {
                return method.invoke(new AndroidMobileSupport(driver), args);
            }

            try {
                // The order matters: waits and checks run before stores, and stores run before
                // values are set and taps happen, so stored text reflects the screen as it was
                // before this method's input.
                doWait(driver, method);

                assertElementPresent(driver, method, args);

                assertElementContent(driver, method, args);

                doStoreElementContent(driver, core, method, args);

                doSetValue(driver, method, args);

                doTap(driver, method);

                // Runs after the taps, so a default action sees the screen the taps lead to.
                Optional<Object> result = doCustomAction(driver, proxy, method, args);

                // For void methods any action result is discarded and no return value is built.
                if (method.getReturnType() == void.class) {
                    return null;
                }
                return handleReturnType(driver, core, proxy, method, result);
            } catch (WebDriverException e) {
                // Catches WebDriverException, including wait timeouts, and attaches it as the
                // cause; assertion failures from the checks above pass through unchanged.
                throw new AssertionError(
                        String.format("Error invoking method '%s#%s'. Error message %s",
                                method.getDeclaringClass().getSimpleName(),
                                method.getName(),
                                e.getMessage()), e);
            }
        }

    }
}
