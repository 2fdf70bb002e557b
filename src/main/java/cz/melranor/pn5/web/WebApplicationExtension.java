package cz.melranor.pn5.web;

import cz.melranor.pn5.config.Config;
import cz.melranor.pn5.config.ConfigHelper;
import cz.melranor.pn5.core.CoreAccessor;
import cz.melranor.pn5.core.util.ExtensionUtils;
import cz.melranor.pn5.core.webdriver.WebDriverClientExtension;

import java.lang.reflect.Parameter;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.ParameterContext;
import org.junit.jupiter.api.extension.ParameterResolutionException;
import org.junit.jupiter.api.extension.TestTemplateInvocationContext;
import org.junit.jupiter.api.extension.TestTemplateInvocationContextProvider;

/**
 * The Web client extension, which is responsible to create proxies out of {@link WebApplication} interfaces.
 * <p>
 * Extending WebApplication in your endpoint interface is not enough. You have to register this extension (either via
 * <code>@ExtendWith/@RegisterExtension</code> annotation or <code>junit-platform.properties</code> file) and make sure
 * that all parameters/classes/methods which needs to use pumpo proxying features has been annotated
 * like: <code>@ExtendWith(WebApplicationExtension.class)</code>. Proxies <b>would not work</b>
 * without this extension.
 * <p>
 */
public class WebApplicationExtension extends WebDriverClientExtension<WebApplication> implements TestTemplateInvocationContextProvider {

    /**
     * Default constructor
     * <p>
     * Must be provided otherwise Junit is not able to proxy objects which extends WebApplication.
     */
    public WebApplicationExtension() {
        // Tells the base extension that WebApplication is the type whose parameters are turned
        // into proxies.
        super(WebApplication.class);
    }

    @Override
    public boolean supportsParameter(ParameterContext parameterContext, ExtensionContext extensionContext)
            throws ParameterResolutionException {
        // Only parameters with zero or one @Browser are resolved directly. Parameters with two or
        // more are left to the test-template path, so no parameter is handled both ways.
        return Optional.of(parameterContext)
                .map(ParameterContext::getParameter)
                .filter(p -> 0 == ArrayUtils.getLength(p.getAnnotationsByType(Browser.class))
                        || 1 == ArrayUtils.getLength(p.getAnnotationsByType(Browser.class)))
                .map(Parameter::getType)
                .filter(WebApplication.class::isAssignableFrom)
                .isPresent();
    }

    @Override
    protected Map<String, Object> getCapabilities(Config config, Parameter parameter) {
        // A single @Browser gives its capabilities, with the type and parameter ones it inherits.
        return parameter.isAnnotationPresent(Browser.class)
                ? getDeviceDescriptors(parameter, config).findFirst().get().getRight()
                : super.getCapabilities(config, parameter);
    }

    @Override
    protected WebApplication createProxy(Class<? extends WebApplication> type, String driverUrl, Map<String, Object> capabilities, CoreAccessor core) {
        return WebApplicationSupport.createProxy(type, driverUrl, capabilities, core);
    }

    @Override
    public boolean supportsTestTemplate(ExtensionContext context) {
        // Counts WebApplication parameters that carry more than one @Browser. Two such parameters
        // are rejected, exactly one turns the method into a template, and none leaves it a plain
        // test.
        long count = Arrays.stream(context.getRequiredTestMethod().getParameters())
                .filter(p -> WebApplication.class.isAssignableFrom(p.getType()))
                .filter(p -> 1 < ArrayUtils.getLength(p.getAnnotationsByType(Browser.class)))
                .count();
        if (count > 1) {
            throw new IllegalArgumentException("You can use @Browser annotation only once per ParametrizedTest");
        }
        return count == 1;
    }

    @Override
    public Stream<TestTemplateInvocationContext> provideTestTemplateInvocationContexts(ExtensionContext context) {
        Config config = ConfigHelper.getConfig(context);
        // Each device descriptor from the multi-@Browser parameter becomes one template invocation
        // bound to this test method.
        Stream<TestTemplateInvocationContext> contexts = Arrays.stream(context.getRequiredTestMethod().getParameters())
                .filter(p -> WebApplication.class.isAssignableFrom(p.getType()))
                .filter(p -> ArrayUtils.getLength(p.getAnnotationsByType(Browser.class)) > 1)
                .flatMap(p -> getDeviceDescriptors(p, config))
                .map(t -> new WebApplicationTestTemplateInvocationContext(t.getLeft(), t.getMiddle(), t.getRight(), context.getRequiredTestMethod()));
        // The stream is read through an iterator to check for emptiness. The same iterator is
        // wrapped back into a sequential stream, so the element already checked is not lost. No
        // descriptors at all is an error.
        Iterator<TestTemplateInvocationContext> iterator = contexts.iterator();
        if (iterator.hasNext()) {
            return StreamSupport.stream(Spliterators.spliteratorUnknownSize(iterator, 0), false);
        }
        throw new IllegalArgumentException("You have to provide at least one valid device ");
    }

    private Stream<Triple<String, String, Map<String, Object>>> getDeviceDescriptors(Parameter parameter, Config config) {
        return ExtensionUtils.getDeviceDescriptors(parameter,
                Browser.class,
                Browser::description,
                Browser::capabilities,
                Browser::inheritCapabilities,
                config);
    }
}
