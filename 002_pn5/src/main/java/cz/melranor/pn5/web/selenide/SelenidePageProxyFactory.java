/*
 * Turns a page-object interface into a dynamic proxy whose methods drive a Selenide browser
 * through the annotations placed on them. init first applies the class-level Wait,
 * StoreElementContent and Log annotations of the interfaces that ReflectionUtils.getInterfaces
 * returns for the page. It then returns a proxy whose handler sends CoreAccessor methods to the
 * Core and WebSupport methods to a SelenideWebSupport. For any other method, the handler runs that
 * method's annotations in a fixed order and then an ExtendedAction default method. The return
 * value is taken from the default method's result, from a GetElementContent text, from the proxy
 * itself, or from a fresh page proxy for another interface, and WebDriver failures become
 * AssertionErrors that carry the current frame URL.
 */
package cz.melranor.pn5.web.selenide;

import com.codeborne.selenide.Condition;
import com.codeborne.selenide.SelenideDriver;
import com.codeborne.selenide.SelenideElement;

import cz.melranor.pn5.core.Core;
import cz.melranor.pn5.core.CoreAccessor;
import cz.melranor.pn5.core.LogLevel;
import cz.melranor.pn5.core.util.ReflectionUtils;
import cz.melranor.pn5.web.AssertElementContent;
import cz.melranor.pn5.web.AssertElementPresent;
import cz.melranor.pn5.web.Click;
import cz.melranor.pn5.web.ExtendedAction;
import cz.melranor.pn5.web.GetElementContent;
import cz.melranor.pn5.web.Log;
import cz.melranor.pn5.web.Lookup;
import cz.melranor.pn5.web.SetValue;
import cz.melranor.pn5.web.StoreElementContent;
import cz.melranor.pn5.web.Wait;
import cz.melranor.pn5.web.WebSupport;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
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
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriverException;

/**
 * Selenide page object factory (uses dynamic proxy)
 */
public final class SelenidePageProxyFactory {

  private SelenidePageProxyFactory() {

  }

  /**
   * Only interfaces are accepted because JDK dynamic proxies can implement nothing else.
   * Class-level annotations run once per call, before the proxy exists, so a class-level Wait has
   * already finished when the page object is returned.
   */
  public static <PAGE> PAGE init(Class<PAGE> page, SelenideDriver selenide, Core core) {
    if (!page.isInterface()) {
      throw new IllegalStateException("Page object must be an interface!");
    }
    processClassAnnotations(page, selenide, core);
    return (PAGE) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(),
        new Class<?>[]{page},
        new PageInvocationHandler(selenide, core));
  }

  private static <PAGE> void processClassAnnotations(Class<PAGE> page, SelenideDriver selenide, Core core) {
    List<Class<?>> interfaces = ReflectionUtils.getInterfaces(page);
    // Waits run before stores and logs, so those read the page after it appeared. Class-level
    // templates get no format arguments (an empty array here, null for stores), so a format
    // specifier in them has nothing to fill.
    interfaces.stream()
        .flatMap(i -> Arrays.stream(i.getAnnotationsByType(Wait.class)))
        .forEach(w -> doWait(w, selenide, new Object[0]));

    interfaces.stream()
        .flatMap(i -> Arrays.stream(i.getAnnotationsByType(StoreElementContent.class)))
        .forEach(s -> doStoreElementContent(s, selenide, core, null));

    interfaces.stream()
        .flatMap(i -> Arrays.stream(i.getAnnotationsByType(Log.class)))
        .forEach(l -> doLog(l, selenide, core));
  }

  /**
   * A blank value means a plain sleep of timeout seconds. Otherwise the value is a format template
   * filled from the call arguments, and the element it names must appear within timeout*1000 ms.
   * For example, value "row-%s" with lookup ID, timeout 5 and args {3} waits up to 5000 ms for id
   * "row-3".
   */
  private static void doWait(Wait wait, SelenideDriver selenide, Object[] args) {
    Optional.of(wait.value())
        .filter(StringUtils::isNotBlank)
        .map(t -> String.format(t, args))
        .map(v -> selenide.$(translateLookup(wait.by()).apply(v))
            .waitUntil(Condition.appear, wait.timeout() * 1000))
        .orElseGet(() -> {
          try {
            TimeUnit.SECONDS.sleep(wait.timeout());
          } catch (InterruptedException ignored) {

          }
          // orElseGet needs a value of the mapped type, and this result is discarded. An interrupt
          // only ends the sleep early.
          return null;
        });
  }

  private static void doWait(SelenideDriver selenide, Method method, Object[] args) {
    // Repeated Wait annotations each run in turn, all filled from the same argument array.
    Arrays.stream(method.getAnnotationsByType(Wait.class))
        .forEach(w -> doWait(w, selenide, args));
  }

  private static void assertElementPresent(AssertElementPresent check, SelenideDriver selenide, Object[] args) {
    Optional.of(check.value())
        .filter(StringUtils::isNotBlank)
        .map(v -> String.format(v, args))
        .map(v -> selenide.find(translateLookup(check.by()).apply(v)).should(Condition.appear));
  }

  private static void assertElementPresent(SelenideDriver selenide, Method method, Object[] args) {
    Arrays.stream(method.getAnnotationsByType(AssertElementPresent.class))
        .forEach(check -> assertElementPresent(check, selenide, args));
  }

  /**
   * Here check.value() is a locator used as is, with no formatting, and value is the expected
   * text. assertEquals compares that expected text with the element's actual text.
   */
  private static void assertElementContent(AssertElementContent check, String value, SelenideDriver selenide) {
    Optional.of(check.value())
        .filter(StringUtils::isNotBlank)
        .map(v -> selenide.find(translateLookup(check.by()).apply(v)))
        .ifPresent(v -> Assertions.assertEquals(value, v.getText()));
  }

  private static void assertElementContent(SelenideDriver selenide, Method method, Object[] args) {
    final AssertElementContent[] checks = method.getAnnotationsByType(AssertElementContent.class);
    if (ArrayUtils.isEmpty(checks)) {
      return;
    }
    // Each content check is paired with the call argument at the same index, so the counts must
    // match. For example, two annotations and args {"Alice", 42} compare the first element with
    // "Alice" and the second with "42", via String.valueOf.
    Assertions.assertEquals(checks.length, args.length);

    IntStream.range(0, args.length)
        .forEach(i -> assertElementContent(checks[i], String.valueOf(args[i]), selenide));

  }

  private static void doStoreElementContent(StoreElementContent store, SelenideDriver selenide,
      Core core, Object[] args) {
    Optional.of(store.value())
        .filter(StringUtils::isNotBlank)
        .map(t -> String.format(t, args))
        .map(v -> selenide.find(translateLookup(store.by()).apply(v)))
        .ifPresent(v -> {
          // globalStore decides which Core store receives the element text under key().
          if (store.globalStore()) {
            core.storeGlobal(store.key(), v.getText());
          } else {
            core.store(store.key(), v.getText());
          }
        });
  }

  private static void doStoreElementContent(SelenideDriver selenide, Core core, Method method, Object[] args) {
    StoreElementContent[] stores = method.getAnnotationsByType(StoreElementContent.class);
    // Every StoreElementContent template is filled from the whole argument array, so with args
    // {"7"} and two annotations, both templates see "7". The INFO line records that reuse.
    if (ArrayUtils.isNotEmpty(args)
        && ArrayUtils.getLength(stores) > 1) {
      core.log(LogLevel.INFO, "arguments passed to repeated @StoreElementContent annotation will be repeated for each");
    }
    Arrays.stream(stores)
        .forEach(s -> doStoreElementContent(s, selenide, core, args));
  }

  /**
   * Neither class-level nor method-level Log values are formatted with arguments. The element text
   * goes to core.log together with the annotation's template.
   */
  private static void doLog(Log log, SelenideDriver selenide, Core core) {
    Optional.of(log.value())
        .filter(StringUtils::isNotBlank)
        .map(v -> selenide.$(translateLookup(log.by()).apply(v)).getText())
        .ifPresent(t -> core.log(log.template(), t));
  }

  private static void doLog(SelenideDriver selenide, Core core, Method method) {
    Arrays.stream(method.getAnnotationsByType(Log.class))
        .forEach(l -> doLog(l, selenide, core));
  }

  private static void doSetValue(SetValue setValue, String value, SelenideDriver selenide) {
    Optional.of(setValue.value())
        .filter(StringUtils::isNotBlank)
        .map(v -> selenide.$(translateLookup(setValue.by()).apply(v)))
        .map(e -> e.scrollIntoView(true))
        .ifPresent(e -> e.setValue(value));
  }

  private static void doSetValue(SelenideDriver selenide, Method method, Object[] args) {
    SetValue[] values = method.getAnnotationsByType(SetValue.class);
    if (ArrayUtils.isEmpty(values)) {
      return;
    }
    // Uses the same index pairing as the content checks: the i-th SetValue receives the i-th
    // argument.
    Assertions.assertEquals(values.length, args.length);
    IntStream.range(0, args.length)
        .forEach(i -> doSetValue(values[i], String.valueOf(args[i]), selenide));
  }

  private static void doClick(Click click, SelenideDriver selenide, Object[] args) {
    Optional.of(click.value())
        .filter(StringUtils::isNotBlank)
        .map(t -> String.format(t, args))
        .map(v -> selenide.$(translateLookup(click.by()).apply(v)))
        .map(e -> e.scrollIntoView(true))
        .ifPresent(SelenideElement::click);
  }

  private static void doClick(SelenideDriver selenide, Core core, Method method, Object[] args) {
    Click[] clicks = method.getAnnotationsByType(Click.class);
    // As with stores, every click template reuses the full argument array, and this case is logged
    // once.
    if (ArrayUtils.isNotEmpty(args)
        && ArrayUtils.getLength(clicks) > 1) {
      core.log(LogLevel.INFO, "arguments passed to repeated @Click annotation will be repeated for each click");
    }
    Arrays.stream(clicks)
        .forEach(c -> doClick(c, selenide, args));
  }

  /**
   * Only default methods that carry ExtendedAction are invoked; any other method yields an empty
   * result. A default method that returns null also yields empty, because Optional.map drops null,
   * so the return value then falls through to the later suppliers.
   */
  private static Optional<Object> doCustomAction(SelenideDriver selenide, Object proxy, Method method, Object[] args) {
    return Optional.of(method)
        .filter(m -> m.isAnnotationPresent(ExtendedAction.class))
        .filter(Method::isDefault)
        .map(m -> invokeDefaultMethod(selenide, proxy, m, args));
  }

  /**
   * The suppliers are evaluated lazily in order, and the first non-empty one wins. The order is:
   * the custom result; the text of the first GetElementContent with a non-blank, unformatted
   * locator; the proxy itself when the return type is one of its interfaces, which allows chained
   * calls; and a new page proxy for any other interface outside "java.". The new proxy runs init
   * again without opening a URL. A String-returning method with none of these annotations
   * therefore throws.
   */
  private static Object handleReturnType(SelenideDriver selenide, Core core, Object proxy, Method method,
      Optional<Object> result) {
    return Stream
        .of((Supplier<Optional<?>>) () -> result,
            (Supplier<Optional<?>>) () ->
            Arrays.stream(method.getAnnotationsByType(GetElementContent.class))
                .filter(a -> StringUtils.isNotBlank(a.value()))
                .findFirst()
                .map(a -> selenide.$(translateLookup(a.by()).apply(a.value()))
                    .getText()),
            (Supplier<Optional<?>>) () ->
                Optional.of(method.getReturnType())
                    .filter(t -> t.isInstance(proxy))
                    .map(t -> proxy),
            (Supplier<Optional<?>>) () ->
                Optional.of(method.getReturnType())
                    .filter(Class::isInterface)
                    .filter(t -> !t.getPackage().getName().startsWith("java."))
                    .map(t -> init(t, selenide, core)))
        .map(Supplier::get)
        .filter(Optional::isPresent)
        .map(Optional::get)
        .findFirst()
        .orElseThrow(() -> new IllegalStateException("Failed to instantiate return value"));
  }

  private static <TYPE> TYPE invokeDefaultMethod(SelenideDriver selenide, Object proxy, Method method, Object[] args) {
    try {
      // Any Throwable from the default method, assertion errors included, becomes an
      // AssertionError. Only its message is kept, not the exception itself as cause.
      return (TYPE) ReflectionUtils.invokeProxyDefaultMethod(proxy, method, args);
    } catch (Throwable e) {
      throw new AssertionError(String.format("Error invoking method '%s#%s' (url: %s). Error message: %s",
          method.getDeclaringClass().getSimpleName(),
          method.getName(),
          selenide.getCurrentFrameUrl(),
          e.getMessage())
      );
    }
  }

  private static Function<String, By> translateLookup(Lookup lookup) {
    switch (lookup) {
      case ID:
        return By::id;
      case NAME:
        return By::name;
      case XPATH:
        return By::xpath;
    }
    // Reached for any Lookup constant other than the three above, which then falls back to an id
    // lookup.
    return By::id;
  }

  /**
   * Holds the driver and Core shared by every call on one proxy. Page proxies returned by
   * handleReturnType get their own handler, but with the same driver and Core.
   */
  private static class PageInvocationHandler implements InvocationHandler {

    private final SelenideDriver selenide;
    private final Core core;

    public PageInvocationHandler(SelenideDriver selenide, Core core) {
      this.selenide = selenide;
      this.core = core;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Exception {

      // Dispatch is by the declaring interface, so these mixin methods bypass all annotation
      // processing.
      if (CoreAccessor.class.equals(method.getDeclaringClass())) {
        return method.invoke(core, args);
      }

      if (WebSupport.class.equals(method.getDeclaringClass())) {
        // A new SelenideWebSupport wraps the shared driver on each call.
        return method.invoke(new SelenideWebSupport(selenide), args);
      }

      try {
        // The order matters: waits and assertions check page state before stores, typing and
        // clicks change it, and the ExtendedAction default method runs only after all annotation
        // actions.
        SelenidePageProxyFactory.doWait(selenide, method, args);
        SelenidePageProxyFactory.assertElementPresent(selenide, method, args);
        SelenidePageProxyFactory.assertElementContent(selenide, method, args);
        SelenidePageProxyFactory.doStoreElementContent(selenide, core, method, args);
        SelenidePageProxyFactory.doLog(selenide, core, method);
        SelenidePageProxyFactory.doSetValue(selenide, method, args);
        SelenidePageProxyFactory.doClick(selenide, core, method, args);
        Optional<Object> result = SelenidePageProxyFactory.doCustomAction(selenide, proxy, method, args);
        // Void methods return here even if a custom action ran, because handleReturnType would
        // find no applicable supplier and throw.
        if (method.getReturnType() == void.class) {
          return null;
        }
        return SelenidePageProxyFactory.handleReturnType(selenide, core, proxy, method, result);
      } catch (WebDriverException e) {
        throw new AssertionError(String.format("Error invoking method '%s#%s' (url: %s). Error message %s",
            method.getDeclaringClass().getSimpleName(),
            method.getName(),
            selenide.getCurrentFrameUrl(),
            e.getMessage()),
            e);
      }
    }
  }
}
