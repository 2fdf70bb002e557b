/*
 * Builds runtime proxies for interface-based page objects on a SelenideDriver, turning each call
 * to a page method into browser actions read from that method's annotations. init first runs the
 * @Wait annotations of each interface ReflectionUtils.getInterfaces reports for the page type,
 * then returns a proxy whose handler forwards CoreAccessor, WebSupport and Reportable methods
 * elsewhere. For any other method it runs a fixed sequence of steps: waits, assertions, storing,
 * logging, setting values, select, clicks, an optional extended action, and finally it derives the
 * return value. Most selectors are format strings filled from the call's arguments and turned into
 * a By through translateLookup. An interface return type can produce a further page proxy through
 * init, which shares the same driver and Core.
 */
package cz.melranor.pn5.web.selenide;

import com.codeborne.selenide.Condition;
import com.codeborne.selenide.SelenideDriver;
import com.codeborne.selenide.SelenideElement;
import com.codeborne.selenide.ex.UIAssertionError;

import cz.melranor.pn5.core.Core;
import cz.melranor.pn5.core.CoreAccessor;
import cz.melranor.pn5.core.LogLevel;
import cz.melranor.pn5.core.util.ReflectionUtils;
import cz.melranor.pn5.reporting.Reportable;
import cz.melranor.pn5.web.AssertElementContent;
import cz.melranor.pn5.web.AssertElementPresent;
import cz.melranor.pn5.web.Click;
import cz.melranor.pn5.web.ExtendedAction;
import cz.melranor.pn5.web.GetElementContent;
import cz.melranor.pn5.web.Log;
import cz.melranor.pn5.web.Lookup;
import cz.melranor.pn5.web.Select;
import cz.melranor.pn5.web.SetValue;
import cz.melranor.pn5.web.StoreElementContent;
import cz.melranor.pn5.web.Wait;
import cz.melranor.pn5.web.WebSupport;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Optional;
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
 * factory generating selenide based page objects.
 * 
 */
public final class SelenidePageProxyFactory {

	static final Object[] EMPTY_ARGS = {};

	SelenidePageProxyFactory() {
	}

	/**
	 * Classes are rejected because java.lang.reflect.Proxy can only implement interfaces.
	 * Type-level waits finish before the proxy is created, so the page has loaded by the time init
	 * returns.
	 */
	public <PAGE> PAGE init(final Class<PAGE> page, final SelenideDriver selenide, final Core core) {
		if (!page.isInterface()) {
			throw new IllegalStateException(String.format("Only interface based Page Objects are supported. Page Object type %s is not an interface", page.getName()));
		}
		processPageObjectAnnotations(page, selenide);
		return (PAGE) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] { page }, new PageInvocationHandler(selenide, core));
	}

	private <PAGE> void processPageObjectAnnotations(Class<PAGE> page, final SelenideDriver selenide) {
		ReflectionUtils.getInterfaces(page).forEach(i -> doWait(selenide, i, EMPTY_ARGS));
	}

	/**
	 * implementation of {@link InvocationHandler}.
	 * 
	 */
	private class PageInvocationHandler implements InvocationHandler {

		private final SelenideDriver selenide;
		private final Core core;

		private PageInvocationHandler(SelenideDriver selenide, Core core) {
			this.selenide = selenide;
			this.core = core;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
			// These checks come before any annotation processing. CoreAccessor calls go to the
			// Core, WebSupport calls go to a new SelenideWebSupport on each call, and every
			// Reportable method returns the reporter whatever its name.
			if (CoreAccessor.class.equals(method.getDeclaringClass())) {
				return method.invoke(core, args);
			}
			if (WebSupport.class.equals(method.getDeclaringClass())) {
				return method.invoke(new SelenideWebSupport(selenide), args);
			}
			if (Reportable.class.equals(method.getDeclaringClass())) {
				return core.getReporter();
			}
			// Because of this order, elements are waited for, checked and read before values are
			// set, options are selected and clicks are made in the same call.
			try {
				doWait(selenide, method, args);
				assertElementPresent(selenide, method, args);
				assertElementContent(selenide, method, args);
				doStoreElementContent(selenide, core, method, args);
				doLog(selenide, core, method);
				doSetValue(selenide, method, args);
				doSelect(selenide, method, args);
				doClick(selenide, method, args);
				Optional<Object> result = doCustomAction(selenide, proxy, method, args);
				// A void method returns null even when an extended action produced a result.
				if (method.getReturnType() == void.class) {
					return null;
				}
				return handleReturnType(selenide, core, proxy, method, result);
			}
			catch (WebDriverException e) {
				// WebDriver failures become AssertionErrors that carry the page class, the method
				// name and the current frame url.
				throw new AssertionError(String.format("Error invoking method '%s#%s' (url: %s). Error message %s",
													   method.getDeclaringClass().getSimpleName(), method.getName(), selenide.getCurrentFrameUrl(), e.getMessage()), e);
			}
			catch (IllegalStateException | IllegalArgumentException problem) {
				// This also covers the IllegalArgumentExceptions for empty selectors and the
				// IllegalStateException thrown when no return value can be built.
				throw UIAssertionError.wrap(selenide.driver(), new AssertionError(problem), 0);
			}
		}

	}

	void doWait(final SelenideDriver selenide, final AnnotatedElement methodOrType, final Object[] args) {
		Arrays.stream(methodOrType.getAnnotationsByType(Wait.class)).forEach(annotation -> {
			int timeoutMillis = annotation.timeout() * 1000;
			if (StringUtils.isEmpty(annotation.value())) {
				explicitWait(timeoutMillis);
				return;
			}
			final String selector = String.format(annotation.value(), args);
			selenide.$(translateLookup(annotation.by()).apply(selector)).waitUntil(Condition.appears, timeoutMillis);
		});
	}

	/**
	 * Blocks the calling thread for the whole time. An interrupt ends the sleep early and the
	 * method returns normally.
	 */
	private void explicitWait(int timeoutMillis) {
		try {
			Thread.sleep(timeoutMillis);
		}
		catch (InterruptedException e) {
		}
	}

	void doSelect(final SelenideDriver selenide, Method method, Object[] args) {
		Optional.ofNullable(method.getAnnotation(Select.class)).ifPresent(annotation -> {
			if (args.length == 0) {
				throw new IllegalArgumentException("@Select requires at least one parameter (which should specify either option name or option index)");
			}
			final Object untypedArgument = args[args.length - 1];
			final String selector = annotation.value();
			if (StringUtils.isEmpty(selector)) {
				throw new IllegalArgumentException("Empty selector is not allowed for annotation Select");
			}
			final String processedSelector = String.format(selector, Arrays.copyOf(args, args.length - 1));
			final SelenideElement element = selenide.$(translateLookup(annotation.by()).apply(processedSelector));
			if (untypedArgument instanceof Integer) {
				final Integer optionIndex = (Integer) untypedArgument;
				element.selectOption(new int[] { optionIndex });
			}
			else {
				final String expectedValue = String.valueOf(untypedArgument);
				if (annotation.byText()) {
					element.selectOption(new String[] { expectedValue });
				}
				else {
					element.selectOptionByValue(new String[] { expectedValue });
				}
			}
		});
	}

	/**
	 * Each selector is formatted with all arguments and must appear within Selenide's configured
	 * timeout.
	 */
	void assertElementPresent(final SelenideDriver selenide, Method method, Object[] args) {
		Arrays.stream(method.getAnnotationsByType(AssertElementPresent.class))
			.forEach(annotation -> {
				final String selector = annotation.value();
				if (StringUtils.isEmpty(selector)) {
					throw new IllegalArgumentException("Empty selector is not allowed for annotation AssertElementPresent");
				}
				final String processedSelector = String.format(selector, args);
				selenide.$(translateLookup(annotation.by()).apply(processedSelector)).should(Condition.appear);
			});
	}
	
	/**
	 * Each element is scrolled into view, aligned to the top, before it is clicked. Repeated
	 * clicks run in declaration order.
	 */
	void doClick(final SelenideDriver selenide, Method method, Object[] args) {
		Click[] clicks = method.getAnnotationsByType(Click.class);
		Arrays.stream(clicks)
			.forEach(annotation -> {
				final String selector = annotation.value();
				if (StringUtils.isEmpty(selector)) {
					throw new IllegalArgumentException("Empty selector is not allowed for annotation Click");
				}
				final String processedSelector = String.format(selector, args);
				final SelenideElement element = selenide.$(translateLookup(annotation.by()).apply(processedSelector));
				element.scrollIntoView(true);
				element.click();
			});
	}

	@SuppressWarnings("unused")
	private void assertElementPresent(final AssertElementPresent check, final SelenideDriver selenide, final Object[] args) {
		Optional.of(check.value())
			.filter(StringUtils::isNotBlank)
			.map(v -> String.format(v, args))
			.map(v -> selenide.$(translateLookup(check.by()).apply(v)));
	}

	/**
	 * Unlike most steps, this selector is not formatted with arguments. The element text must
	 * equal the argument exactly. A blank selector skips the check.
	 */
	private void assertElementContent(final AssertElementContent check, final String value, final SelenideDriver selenide) {
		Optional.of(check.value())
			.filter(StringUtils::isNotBlank)
			.map(v -> selenide.find(translateLookup(check.by()).apply(v)))
			.ifPresent(v -> Assertions.assertEquals(value, v.getText()));
	}

	/**
	 * Arguments are matched to annotations by position and serve as expected texts, not as
	 * selector parameters. For example, two annotations with args ("a", "b") expect "a" in the
	 * first element and "b" in the second. A count mismatch fails the call.
	 */
	private void assertElementContent(final SelenideDriver selenide, final Method method, final Object[] args) {
		final AssertElementContent[] checks = method.getAnnotationsByType(AssertElementContent.class);
		if (ArrayUtils.isEmpty(checks)) {
			return;
		}
		Assertions.assertEquals(checks.length, args.length);
		IntStream.range(0, args.length).forEach(i -> assertElementContent(checks[i], String.valueOf(args[i]), selenide));
	}

	/**
	 * A blank selector skips storing. Otherwise the element text goes under key into the global
	 * store or the ordinary store, depending on globalStore.
	 */
	private void doStoreElementContent(final StoreElementContent store, final SelenideDriver selenide, final Core core, final Object[] args) {
		Optional.of(store.value())
			.filter(StringUtils::isNotBlank)
			.map(t -> String.format(t, args))
			.map(v -> selenide.find(translateLookup(store.by()).apply(v)))
			.ifPresent(v -> {
				if (store.globalStore()) {
					core.storeGlobal(store.key(), v.getText());	
				}
				else {
					core.store(store.key(), v.getText());
				}
			});
	}

	/**
	 * Every repeated annotation formats its selector with the same full argument array, which the
	 * INFO message points out.
	 */
	private void doStoreElementContent(final SelenideDriver selenide, final Core core, final Method method, Object[] args) {
		final StoreElementContent[] stores = method.getAnnotationsByType(StoreElementContent.class);
		if (ArrayUtils.isNotEmpty(args) && ArrayUtils.getLength(stores) > 1) {
			core.log(LogLevel.INFO, "arguments passed to repeated @StoreElementContent annotation will be repeated for each");
		}
		Arrays.stream(stores)
			.forEach(s -> doStoreElementContent(s, selenide, core, args));
	}

	/**
	 * The selector is not formatted. The element text is logged through the annotation's template,
	 * and a blank selector logs nothing.
	 */
	private void doLog(final Log log, final SelenideDriver selenide, final Core core) {
		Optional.of(log.value())
			.filter(StringUtils::isNotBlank)
			.map(v -> selenide.$(translateLookup(log.by()).apply(v)).getText())
			.ifPresent(t -> core.log(log.template(), t));
	}

	private void doLog(final SelenideDriver selenide, final Core core, final Method method) {
		Arrays.stream(method.getAnnotationsByType(Log.class)).forEach(l -> doLog(l, selenide, core));
	}
	
	/**
	 * The element is scrolled into view before its value is set. A blank selector leaves the
	 * element untouched.
	 */
	private void doSetValue(final SetValue setValue, final String value, SelenideDriver selenide) {
		Optional.of(setValue.value())
			.filter(StringUtils::isNotBlank)
			.map(v -> selenide.$(translateLookup(setValue.by()).apply(v)))
			.map(e -> e.scrollIntoView(true))
			.ifPresent(e -> e.setValue(value));
	}
	
	/**
	 * This works like assertElementContent: one argument per annotation, matched by position, with
	 * a count mismatch failing the call. A null argument is entered as the text "null".
	 */
	private void doSetValue(final SelenideDriver selenide, final Method method, final Object [] args) {
		final SetValue[] values = method.getAnnotationsByType(SetValue.class);
		if (ArrayUtils.isEmpty(values)) {
			return;
		}
		Assertions.assertEquals(values.length, args.length);
		IntStream.range(0, args.length).forEach(i -> doSetValue(values[i], String.valueOf(args[i]), selenide));
	}

	private Optional<Object> doCustomAction(final SelenideDriver selenide, Object proxy, Method method, Object[] args) {
		// Only default methods marked @ExtendedAction run here. A non-null result is what the call
		// returns; otherwise the return value comes from handleReturnType.
		return Optional.of(method)
			.filter(m -> m.isAnnotationPresent(ExtendedAction.class))
			.filter(Method::isDefault)
			.map(m -> invokeDefaultMethod(selenide, proxy, m, args));
	}

	Object handleReturnType(final SelenideDriver selenide, final Core core, final Object proxy, final Method method, final Optional<Object> result) {
		// Suppliers are tried in order and the first non-empty one wins. The extended action's
		// result comes first, then an element's text, then the proxy itself when it fits the
		// return type (such as the page type or Object), then a new sub-page proxy.
		return Stream.<Supplier<Optional<?>>>of(
												// result of an extended action
												() -> result,
												// supply return value for get methods
												() -> Arrays.stream(method.getAnnotationsByType(GetElementContent.class))
													.filter(a -> StringUtils.isNotBlank(a.value()))
													.findFirst()
													.map(a -> selenide.$(translateLookup(a.by()).apply(a.value()))
																  .getText()),
												// return proxied interface by default
												() -> Optional.of(method.getReturnType())
													.filter(t -> t.isInstance(proxy))
													.map(t -> proxy),
												// support creation of sub-page object
												() -> Optional.of(method.getReturnType())
													.filter(Class::isInterface)
													.filter(t -> !t.getPackage().getName().startsWith("java."))
													.map(t -> init(t, selenide, core))
										)
			.map(Supplier::get)
			.filter(Optional::isPresent)
			.map(Optional::get)
			.findFirst().orElseThrow(() -> new IllegalStateException("Failed to instantiate return value"));
	}

	/**
	 * Any Throwable from the default method, including assertion failures, is rethrown as an
	 * AssertionError that names the page class, the method and the current frame url, along with
	 * the original message.
	 */
	@SuppressWarnings("unchecked")
	private <TYPE> TYPE invokeDefaultMethod(final SelenideDriver selenide, final Object proxy, final Method method, final Object[] args) {
		try {
			return (TYPE) ReflectionUtils.invokeProxyDefaultMethod(proxy, method, args);
		}
		catch (Throwable e) {
			throw new AssertionError(String.format("Error invoking method '%s#%s' (url: %s). Error message: %s",
												   method.getDeclaringClass().getSimpleName(), method.getName(), selenide.getCurrentFrameUrl(), e.getMessage()));
		}
	}

	/**
	 * Lookup.DEFAULT, like any value not listed here, resolves to By.id, so DEFAULT behaves the
	 * same as ID.
	 */
	private Function<String, By> translateLookup(final Lookup lookup) {
		switch (lookup) {
			case ID:
				return By::id;
			case NAME:
				return By::name;
			case XPATH:
				return By::xpath;
			default:
				return By::id;
		}
	}

}
