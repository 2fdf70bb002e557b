package cz.melranor.pn5.core.webdriver;

import cz.melranor.pn5.PumpoException;
import cz.melranor.pn5.actions.AssertAttributeValue;
import cz.melranor.pn5.actions.AssertElementAbsent;
import cz.melranor.pn5.actions.AssertElementContent;
import cz.melranor.pn5.actions.AssertElementPresent;
import cz.melranor.pn5.actions.AssertUrl;
import cz.melranor.pn5.actions.ExtendedAction;
import cz.melranor.pn5.actions.GetAttributeValue;
import cz.melranor.pn5.actions.GetElementContent;
import cz.melranor.pn5.actions.SendKeys;
import cz.melranor.pn5.actions.SetValue;
import cz.melranor.pn5.actions.StoreAttributeValue;
import cz.melranor.pn5.actions.StoreElementContent;
import cz.melranor.pn5.actions.Wait;
import cz.melranor.pn5.core.CoreAccessor;
import cz.melranor.pn5.core.util.ReflectionUtils;
import cz.melranor.pn5.core.util.TestUtils;
import cz.melranor.pn5.logging.Log;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javassist.util.proxy.MethodHandler;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Assertions;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebElement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyFactory {

  /**
   * The logger is keyed on PumpoProxy, so messages from this factory appear under that logger's
   * name.
   */
  protected static final Logger LOG = LoggerFactory.getLogger(PumpoProxy.class);

  /**
   * Performs every browser operation: waiting, finding, reading text and attributes, typing,
   * setting values and reading the URL.
   */
  protected InteractiveRemoteDriverAgent agent;
  /**
   * Supplies the global and local stores and the logger, and is the target for CoreAccessor calls
   * on class proxies.
   */
  protected CoreAccessor core;

  public ProxyFactory(InteractiveRemoteDriverAgent agent, CoreAccessor core) {
    this.agent = agent;
    this.core = core;
  }

  /**
   * Hook run before each intercepted class-proxy method; empty here so subclasses can track
   * nesting.
   */
  public void enterInvocation() {
  }

  /**
   * Runs from a finally block, so it pairs with enterInvocation even when the page method throws.
   */
  public void exitInvocation() {
  }

  /**
   * Invocation handler for javassist class proxies; proceed is the original superclass method.
   */
  protected MethodHandler handler = (self, thisMethod, proceed, args) -> {
    // CoreAccessor methods are sent to this factory's core instead of the page object, so a page
    // class can reach the stores and logger through them.
    if (CoreAccessor.class.equals(thisMethod.getDeclaringClass())) {
      return thisMethod.invoke(core, args);
    }

    // pageobject methods invocation
    enterInvocation();
    try {
      Object nextPageObject = proceed.invoke(self, args);
      if (nextPageObject == null) {
        return null;
      } else if (nextPageObject == self) {
        return self;
      } else {
        // An object that is already a javassist proxy is passed through so it is not proxied
        // twice.
        if (javassist.util.proxy.ProxyFactory.isProxyClass(nextPageObject.getClass())) {
          return nextPageObject;
        } else {
          // Builds a new proxy from the returned object's class via its no-arg constructor, so
          // fields set on the returned instance are not carried over; final and java.* types and
          // WebElements come back unwrapped.
          return prepareObjectProxy(nextPageObject);
        }
      }
    } catch (InvocationTargetException e) {
      // Unwraps the reflection wrapper so callers see the exception the page method itself threw.
      throw e.getTargetException();
    } finally {
      exitInvocation();
    }
  };

  protected Object handleReturnType(Optional<Object> maybeResult, CoreAccessor core, Object proxy, Method method, Object[] args) {
    return Stream.<Supplier<Optional<?>>>of(
        () -> maybeResult.filter(o -> !isPageObjectCandidate(method.getReturnType())),
        () -> doGetElementContent(method, args),
        () -> doGetAttributeValue(method, args),
        () -> Optional.of(method.getReturnType()).filter(t -> t.isInstance(proxy)).map(t -> proxy),
        () -> Optional.of(method.getReturnType()).filter(this::isPageObjectCandidate).map(t -> prepareProxy(t, false, core))
    )
        .map(Supplier::get)
        .filter(Optional::isPresent)
        .map(Optional::get)
        .findFirst()
        .orElseThrow(() -> new IllegalStateException("Failed to instantiate return value"));
  }

  /**
   * Only interfaces outside java.* count as page objects; List, for example, is in java.util and
   * is rejected.
   */
  protected boolean isPageObjectCandidate(Class<?> returnType) {
    return returnType.isInterface()
        && !returnType.getPackage().getName().startsWith("java.");
  }

  public <PAGE_OBJECT> PAGE_OBJECT prepareProxy(Class<PAGE_OBJECT> page, boolean navigate, CoreAccessor core) {
    // Runs @Wait and then @AssertUrl for the interface and its superinterfaces before the proxy
    // exists, so a failed check stops the proxy from being created.
    processPageObjectAnnotations(page, navigate, core);
    return (PAGE_OBJECT) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(),
        new Class[]{page}, getInvocationHandler());
  }

  public <PAGE_OBJECT> PAGE_OBJECT prepareClassProxy(Class<PAGE_OBJECT> pageObjectClass) {
    // Checked up front because javassist cannot subclass a final class; this gives a clearer error
    // than the proxy factory would.
    if (Modifier.isFinal(pageObjectClass.getModifiers())) {
      throw new IllegalArgumentException(String.format("We cannot start with Page Object of class %s because that class is final, cannot make proxy for it", pageObjectClass.getSimpleName()));
    }
    return prepareProxy(pageObjectClass);
  }

  /**
   * Final classes cannot be subclassed, so they are returned without a proxy, and neither are
   * values that are no page object (java.* types such as a list, or a found element).
   */
  public <PAGE> PAGE prepareObjectProxy(PAGE page) {
    if (Modifier.isFinal(page.getClass().getModifiers()) || page.getClass().getName().startsWith("java.") || page instanceof WebElement) {
      return page;
    }
    return prepareProxy(page.getClass());
  }

  /**
   * The class needs an accessible no-arg constructor, because create is called with empty
   * parameter and argument arrays.
   */
  protected <PAGE> PAGE prepareProxy(Class<?> pageClass) {
    try {
      javassist.util.proxy.ProxyFactory factory = new javassist.util.proxy.ProxyFactory();
      factory.setSuperclass(pageClass);
      return (PAGE) factory.create(new Class[0], new Object[0], handler);
    } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
      // The checked reflection exceptions are wrapped so callers such as the handler lambda need
      // not declare them.
      throw new RuntimeException(e);
    }
  }

  protected void processPageObjectAnnotations(Class<?> pageObject, boolean navigate, CoreAccessor core) {
    // The type itself is appended after its superinterfaces, so supertype annotations run first.
    // All @Wait annotations run before any @AssertUrl.
    List<Class<?>> interfaces = ClassUtils.getAllInterfaces(pageObject);
    interfaces.add(pageObject);
    interfaces.forEach(this::doWait);
    interfaces.forEach(this::doAssertUrl);
  }

  protected PumpoProxy getInvocationHandler() {
    return new PumpoProxy(this, core);
  }

  protected void doWait(AnnotatedElement annotatedElement) {
    // With null args the selector is used verbatim, with no String.format step.
    doWait(annotatedElement, null);
  }

  protected void doWait(AnnotatedElement methodOrType, Object[] args) {
    Arrays.stream(methodOrType.getAnnotationsByType(Wait.class)).forEach(annotation -> {
      String selector = annotation.value();
      if (StringUtils.isEmpty(selector)) {
        LOG.debug("{} > @Wait explicitly for {}s", getAnnotatedElementShortName(methodOrType), annotation.timeout());
        explicitWait(annotation.timeout());
      } else {
        String finalSelector = processSelector(selector, args, 0, annotation);
        LOG.debug("{} > @Wait for {} by {} with timeout {}s", getAnnotatedElementShortName(methodOrType), finalSelector, annotation.by(), annotation.timeout());
        agent.wait(finalSelector, annotation.by(), annotation.timeout());
      }
    });
  }

  /**
   * An interrupt ends the pause early, and no exception reaches the caller.
   */
  private void explicitWait(int timeoutSeconds) {
    try {
      TimeUnit.SECONDS.sleep(timeoutSeconds);
    } catch (InterruptedException e) {
      //ignore
    }
  }

  /**
   * NoSuchElementException from the agent's wait is turned into an AssertionError, so a missing
   * element is reported as a failed assertion.
   */
  protected void assertElementPresent(Method method, Object[] args) {
    Arrays.stream(method.getAnnotationsByType(AssertElementPresent.class)).forEach(annotation -> {
      String finalSelector = processSelector(annotation.value(), args, 0, annotation);
      LOG.debug("{} > @AssertElementPresent for {} by {} with timeout {}s", getAnnotatedElementShortName(method), finalSelector, annotation.by(), annotation.timeout());
      try {
        agent.wait(finalSelector, annotation.by(), annotation.timeout());
      } catch (NoSuchElementException e) {
        throw new AssertionError("Element not present", e);
      }
    });
  }

  protected void assertElementAbsent(Method method, Object[] args) {
    Arrays.stream(method.getAnnotationsByType(AssertElementAbsent.class)).forEach(annotation -> {
      String finalSelector = processSelector(annotation.value(), args, 0, annotation);
      LOG.debug("{} > @AssertElementAbsent for {} by {} with timeout {}s", getAnnotatedElementShortName(method), finalSelector, annotation.by(), annotation.timeout());
      // Absence is checked by trying to find the element within the timeout; any match fails the
      // check.
      Optional<WebElement> maybeElement = agent.tryToFind(finalSelector, annotation.by(), annotation.timeout());
      if (maybeElement.isPresent()) {
        throw new AssertionError("Element is present, but was expected to be absent");
      }
    });
  }

  /**
   * The last argument is the expected text and is left out of selector formatting. For example,
   * selector "#row-%s .name" with args (3, "Alice") looks at "#row-3 .name" and expects "Alice".
   * The comparison uses equals against a String, so a non-String expected value never matches.
   */
  protected void assertElementContent(Method method, Object[] args) {
    AssertElementContent annotation = method.getAnnotation(AssertElementContent.class);
    if (annotation != null) {
      if (args == null) {
        throw new IllegalArgumentException("@AssertElementContent requires at least one parameter");
      }
      String finalSelector = processSelector(annotation.value(), args, 1, annotation);
      Object expected = args[args.length - 1];
      LOG.debug("{} > @AssertElementContent for {} by {} with timeout {}s equals to {}", getAnnotatedElementShortName(method), finalSelector, annotation.by(), annotation.timeout(), expected);
      String actual = agent.getText(finalSelector, annotation.by(), annotation.timeout());
      Assertions.assertEquals(expected, actual);
    }
  }

  /**
   * Returns empty when the method lacks the annotation, which lets handleReturnType move on. A
   * null text also becomes empty.
   */
  protected Optional<Object> doGetElementContent(Method method, Object[] args) {
    GetElementContent annotation = method.getAnnotation(GetElementContent.class);
    if (annotation != null) {
      if (StringUtils.isEmpty(annotation.value())) {
        throw new IllegalArgumentException("Empty value is not allowed for annotation @GetElementContent");
      }
      String finalSelector = processSelector(annotation.value(), args, 0, annotation);
      LOG.debug("{} > @GetElementContent for {} by {} with timeout {}s", getAnnotatedElementShortName(method), finalSelector, annotation.by(), annotation.timeout());
      return Optional.ofNullable(agent.getText(finalSelector, annotation.by(), annotation.timeout()));
    }
    return Optional.empty();
  }

  /**
   * Reads the element text into the store chosen by globalStore under the annotation's key; the
   * key must not be empty.
   */
  protected void doStoreElementContent(Method method, Object[] args) {
    StoreElementContent annotation = method.getAnnotation(StoreElementContent.class);
    if (annotation != null) {
      if (StringUtils.isEmpty(annotation.key())) {
        throw new IllegalArgumentException("Empty key is not allowed for annotation @StoreElementContent");
      }
      String finalSelector = processSelector(annotation.value(), args, 0, annotation);
      LOG.debug("{} > @StoreElementContent for {} by {} with timeout {}s to be stored to key {}", getAnnotatedElementShortName(method), finalSelector, annotation.by(), annotation.timeout(), annotation.key());
      String text = agent.getText(finalSelector, annotation.by(), annotation.timeout());
      if (annotation.globalStore()) {
        core.getGlobalStore().store(annotation.key(), text);
      } else {
        core.getLocalStore().store(annotation.key(), text);
      }
    }
  }

  /**
   * Same argument layout as assertElementContent: the last argument is the expected attribute
   * value and is not used for formatting.
   */
  protected void assertAttributeValue(Method method, Object[] args) {
    AssertAttributeValue annotation = method.getAnnotation(AssertAttributeValue.class);
    if (annotation != null) {
      if (args == null) {
        throw new IllegalArgumentException("@AssertAttributeValue requires at least one parameter");
      }
      if (StringUtils.isEmpty(annotation.attributeName())) {
        throw new IllegalArgumentException("Empty attributeName is not allowed for annotation @AssertAttributeValue");
      }
      String finalSelector = processSelector(annotation.value(), args, 1, annotation);
      Object expected = args[args.length - 1];
      LOG.debug("{} > @AssertAttributeValue for {} by {} with timeout {}s name {} to be equal {}", getAnnotatedElementShortName(method), finalSelector, annotation.by(), annotation.timeout(), annotation.attributeName(), expected);
      String actual = agent.getAttribute(finalSelector, annotation.by(), annotation.attributeName(), annotation.timeout());
      Assertions.assertEquals(expected, actual);
    }
  }

  /**
   * All method arguments format the selector. The attribute text goes to the global or local store
   * under key.
   */
  protected void doStoreAttributeValue(Method method, Object[] args) {
    StoreAttributeValue annotation = method.getAnnotation(StoreAttributeValue.class);
    if (annotation != null) {
      if (StringUtils.isEmpty(annotation.key())) {
        throw new IllegalArgumentException("Empty key is not allowed for annotation @StoreAttributeValue");
      }
      if (StringUtils.isEmpty(annotation.attributeName())) {
        throw new IllegalArgumentException("Empty attributeName is not allowed for annotation @StoreAttributeValue");
      }
      String finalSelector = processSelector(annotation.value(), args, 0, annotation);
      LOG.debug("{} > @StoreAttributeValue for {} by {} with timeout {}s name {} to key {}", getAnnotatedElementShortName(method), finalSelector, annotation.by(), annotation.timeout(), annotation.attributeName(), annotation.key());
      String text = agent.getAttribute(finalSelector, annotation.by(), annotation.attributeName(), annotation.timeout());
      if (annotation.globalStore()) {
        core.getGlobalStore().store(annotation.key(), text);
      } else {
        core.getLocalStore().store(annotation.key(), text);
      }
    }
  }

  /**
   * Both the selector and the attribute name must be set. Returns empty when the method is not
   * annotated.
   */
  protected Optional<Object> doGetAttributeValue(Method method, Object[] args) {
    GetAttributeValue annotation = method.getAnnotation(GetAttributeValue.class);
    if (annotation != null) {
      if (StringUtils.isEmpty(annotation.value())) {
        throw new IllegalArgumentException("Empty value is not allowed for annotation @GetAttributeValue");
      }
      if (StringUtils.isEmpty(annotation.attributeName())) {
        throw new IllegalArgumentException("Empty attributeName is not allowed for annotation @GetAttributeValue");
      }
      String finalSelector = processSelector(annotation.value(), args, 0, annotation);
      LOG.debug("{} > @GetAttributeValue for {} by {} with timeout {}s name {}", getAnnotatedElementShortName(method), finalSelector, annotation.by(), annotation.timeout(), annotation.attributeName());
      return Optional.ofNullable(agent.getAttribute(finalSelector, annotation.by(), annotation.attributeName(), annotation.timeout()));
    }
    return Optional.empty();
  }

  /**
   * Keys in the annotation take priority, and then all arguments format the selector. Otherwise
   * the last argument must be a String holding the keys and is left out of formatting. For
   * example, "#field-%s" with args (2, "hello") types "hello" into "#field-2".
   */
  protected void doSendKeys(Method method, Object[] args) {
    SendKeys annotation = method.getAnnotation(SendKeys.class);
    if (annotation != null) {
      int ignoreLastArgsCount = 1;
      String keysToSend;
      if (!annotation.keys().isEmpty()) {
        keysToSend = annotation.keys();
        ignoreLastArgsCount = 0;
      } else if (args != null && args.length > 0 && String.class.isAssignableFrom(args[args.length - 1].getClass())) {
        keysToSend = (String) args[args.length - 1];
      } else {
        throw new IllegalArgumentException("@SendKeys requires keys to be sent either as keys attribute of the annotation or as last argument of the method");
      }
      String finalSelector = processSelector(annotation.value(), args, ignoreLastArgsCount, annotation);
      // The keys are URL-encoded only for the log line; the raw string is what gets sent.
      LOG.debug("{} > @SendKeys for {} by {} for option with timeout {}s with value to send {}", getAnnotatedElementShortName(method), finalSelector, annotation.by(), annotation.timeout(), URLEncoder.encode(keysToSend, StandardCharsets.UTF_8));
      agent.sendKeys(finalSelector, annotation.by(), keysToSend, annotation.timeout());
    }
  }

  protected void doLog(Method method, Object[] args) {
    Arrays.stream(method.getAnnotationsByType(Log.class)).forEach(annotation -> {
      String finalSelector = processSelector(annotation.value(), args, 0, annotation);
      LOG.debug("{} > @Log for {} by {} with timeout {}s", getAnnotatedElementShortName(method), finalSelector, annotation.by(), annotation.timeout());
      String text = agent.getText(finalSelector, annotation.by(), annotation.timeout());
      core.getLogger().log(annotation.template(), text);
    });
  }

  /**
   * The last argument is the value and is converted with String.valueOf, so a null becomes the
   * text "null". byTyping decides how the agent sets it.
   */
  protected void doSetValue(Method method, Object[] args) {
    SetValue annotation = method.getAnnotation(SetValue.class);
    if (annotation != null) {
      if (args == null) {
        throw new IllegalArgumentException("@SetValue requires at least one parameter");
      }
      String finalSelector = processSelector(annotation.value(), args, 1, annotation);
      String value = String.valueOf(args[args.length - 1]);
      LOG.debug("{} > @SetValue for {} by {} with timeout {}s to value {}", getAnnotatedElementShortName(method), finalSelector, annotation.by(), annotation.timeout(), value);
      agent.setValue(finalSelector, annotation.by(), value, annotation.timeout(), annotation.byTyping());
    }
  }

  protected void doAssertUrl(AnnotatedElement annotatedElement) {
    doAssertUrl(annotatedElement, null);
  }

  /**
   * The annotation value wins over the last argument. The expected value is compared with equals
   * against the agent's current URL, so it must match exactly.
   */
  public void doAssertUrl(AnnotatedElement methodOrType, Object[] args) {
    AssertUrl annotation = methodOrType.getAnnotation(AssertUrl.class);
    if (annotation != null) {
      Object expected;
      if (!annotation.value().isEmpty()) {
        expected = annotation.value();
      } else if (args != null && args.length > 0) {
        expected = args[args.length - 1];
      } else {
        throw new IllegalArgumentException("@AssertUrl requires value to be sent either as value attribute of the annotation or as last argument of the method");
      }
      LOG.debug("{} > @AssertUrl equals {}", getAnnotatedElementShortName(methodOrType), expected);
      String actual = agent.getUrl();
      Assertions.assertEquals(expected, actual, "The URL value doesn\u00b4t equal to the expected URL");
    }
  }

  public Optional<Object> doExtendedAction(Object proxy, Method method, Object[] args) {
    // Optional.map yields empty when the default method returns null, so callers get empty rather
    // than a null value.
    return Optional.of(method).map(extendedMethod -> {
      if (!method.isDefault()) {
        throw new IllegalStateException(String.format("Method '%s#%s' is annotated with @ExtendedAction yet is not a default interface method",
            extendedMethod.getDeclaringClass().getSimpleName(), extendedMethod.getName()));
      }
      return extendedMethod;
    }).map(extendedMethod -> {
      LOG.debug("{} > @ExtendedAction with arguments {}", getAnnotatedElementShortName(method), args);
      ExtendedAction annotation = extendedMethod.getAnnotation(ExtendedAction.class);
      // retries is the total number of attempts. With 3, the first two failures each pause and
      // retry, and the third failure throws; 0 or 1 gives a single attempt. Only PumpoException is
      // retried; other exceptions leave at once.
      int retries = annotation.retries();
      Duration pause = Duration.ofSeconds(annotation.pause());
      while (true) {
        try {
          return invokeDefaultMethod(proxy, extendedMethod, args);
        } catch (PumpoException e) {
          LOG.debug("{} > @ExtendedAction failed with exception thrown {} ({}), retries {}, pause {}",
              getAnnotatedElementShortName(method), e.getMessage(), e.getClass().getSimpleName(), retries, pause);
          PumpoException lastException = e;
          --retries;
          if (retries > 0) {
            LOG.trace("{} > @ExtendedAction waiting {}s before retrying", getAnnotatedElementShortName(method), pause);
            TestUtils.threadSleep(pause.toMillis());
            LOG.trace("{} > @ExtendedAction now retrying", getAnnotatedElementShortName(method));
          }
          if (retries <= 0) {
            LOG.warn("{} > @ExtendedAction ran out of retries", getAnnotatedElementShortName(method));
            // The suppressed exception records the configured retry count on the last failure
            // before it is rethrown.
            lastException.addSuppressed(new PumpoException(String.format("Failed after %s retries", annotation.retries())));
            throw lastException;
          }
        }
      }
    });
  }

  /**
   * Runtime exceptions pass through unchanged. Any other Throwable, including errors such as
   * AssertionError, is wrapped in a PumpoException, which makes it retryable in doExtendedAction.
   */
  protected <TYPE> TYPE invokeDefaultMethod(Object proxy, Method method, Object[] args) {
    try {
      return ReflectionUtils.invokeProxyDefaultMethod(proxy, method, args);
    } catch (Throwable e) {
      if (RuntimeException.class.isAssignableFrom(e.getClass())) {
        throw (RuntimeException) e;
      } else {
        throw new PumpoException(String.format("\n\nError invoking method '%s#%s'. \n\nError message: %s",
            method.getDeclaringClass().getSimpleName(), method.getName(), e.getMessage()), e);
      }
    }
  }

  /**
   * With null args the selector is returned verbatim, so any % placeholders stay literal.
   * Otherwise the last ignoreLastArgsCount arguments are dropped before String.format, and extra
   * arguments without placeholders are ignored.
   */
  protected String processSelector(String selector, Object[] args, int ignoreLastArgsCount, Annotation annotation) {
    if (StringUtils.isEmpty(selector)) {
      throw new IllegalArgumentException(String.format("Empty selector is not allowed for annotation @%s", annotation.annotationType().getSimpleName()));
    }
    if (args == null) {
      return selector;
    }
    Object[] formatArgs = ignoreLastArgsCount > 0 ? Arrays.copyOf(args, args.length - ignoreLastArgsCount) : args;
    return String.format(selector, formatArgs);
  }

  /**
   * Methods render as Declaring::name. Any other element is taken to be a Class and shown by its
   * simple name.
   */
  protected String getAnnotatedElementShortName(AnnotatedElement annotatedElement) {
    if (Method.class.isAssignableFrom(annotatedElement.getClass())) {
      Method method = (Method) annotatedElement;
      return method.getDeclaringClass().getSimpleName() + "::" + method.getName();
    }
    return ((Class) annotatedElement).getSimpleName();
  }

}
