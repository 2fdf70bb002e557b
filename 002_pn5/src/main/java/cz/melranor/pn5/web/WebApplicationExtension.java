/*
 * Connects JUnit 5 test methods to WebApplication page objects along two paths. A WebApplication
 * parameter with at most one @Browser annotation is resolved here: resolveParameter builds a
 * description-and-capabilities pair and offers it to tryInitSelenide, then tryInitSelenium, and
 * returns the first application produced. A parameter with several @Browser annotations makes the
 * method a template instead. supportsTestTemplate allows at most one such parameter, and
 * provideTestTemplateInvocationContexts emits one invocation context per browser descriptor, whose
 * own resolver supplies the parameter. Both paths take their descriptors from ExtensionUtils
 * through getDeviceDescriptors.
 */
package cz.melranor.pn5.web;

import com.google.common.annotations.VisibleForTesting;

import cz.melranor.pn5.core.Core;
import cz.melranor.pn5.core.util.ExtensionUtils;
import cz.melranor.pn5.core.webdriver.Capability;
import cz.melranor.pn5.web.selenide.SelenideWebApplication;

import java.lang.reflect.Parameter;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.ParameterContext;
import org.junit.jupiter.api.extension.ParameterResolutionException;
import org.junit.jupiter.api.extension.ParameterResolver;
import org.junit.jupiter.api.extension.TestTemplateInvocationContext;
import org.junit.jupiter.api.extension.TestTemplateInvocationContextProvider;

/**
 * Implements two extension points: - {@link ParameterResolver} for providing {@link WebApplication} when requested as a method parameter - {@link TestTemplateInvocationContextProvider} for providing {@link
 * TestTemplateInvocationContext}s when multiple {@link WebApplication}s are requested
 */
public class WebApplicationExtension implements ParameterResolver, TestTemplateInvocationContextProvider {

    @Override
    public boolean supportsParameter(ParameterContext parameterContext, ExtensionContext extensionContext) throws ParameterResolutionException {
        // The at-most-one @Browser test is the complement of the more-than-one test in
        // WebApplicationTestTemplateParameterResolver, so the two resolvers never both claim a
        // parameter. A parameter with no @Browser counts as length 0 and is accepted.
        return Optional.of(parameterContext).map(ParameterContext::getParameter)
                .filter(p -> ArrayUtils.getLength(p.getAnnotationsByType(Browser.class)) <= 1).map(Parameter::getType)
                .filter(WebApplication.class::isAssignableFrom).isPresent();
    }

    /**
     * Creates the application from the first available support library
     */
    @Override
    public Object resolveParameter(ParameterContext parameterContext, ExtensionContext extensionContext) throws ParameterResolutionException {
        Parameter parameter = parameterContext.getParameter();

        // With one @Browser, the first descriptor from ExtensionUtils is taken, and
        // findFirst().get() requires that stream to be non-empty. Without @Browser, the
        // capabilities from the parameter type's @Capability annotations are streamed first,
        // followed by the parameter's own, and then merged by ExtensionUtils.toCapabilitiesMap.
        Pair<String, Map<String, Object>> descriptor =
                parameter.isAnnotationPresent(Browser.class)
                        ?
                        getDeviceDescriptors(parameter, extensionContext).findFirst().get()
                        :
                        //Single instance - start with an empty description and add all capabilities from type or parameter
                        Pair.of("",
                                Stream.concat
                                        (
                                                Arrays.stream(parameter.getType().getAnnotationsByType(Capability.class)),
                                                Arrays.stream(parameter.getAnnotationsByType(Capability.class))
                                        )
                                        .collect(ExtensionUtils.toCapabilitiesMap(extensionContext)));

        // The stream is lazy and findFirst stops at the first present Optional, so the Selenium
        // supplier runs only when Selenide yields nothing. Reordering the suppliers changes which
        // library wins when both could succeed.
        return Stream.<Supplier<Optional<? extends WebApplication>>>of(
                () -> tryInitSelenide(parameterContext, extensionContext, descriptor),
                () -> tryInitSelenium(parameterContext, extensionContext, descriptor))
                .map(Supplier::get)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("Could not find any Web Application support library"));
    }

    @Override
    public boolean supportsTestTemplate(ExtensionContext context) {
        // Counts WebApplication parameters that carry two or more @Browser annotations. Zero or
        // one is accepted, because provideTestTemplateInvocationContexts lists each such
        // parameter's browsers one after another rather than combining them.
        long count = Arrays.stream(context.getRequiredTestMethod().getParameters())
                .filter(p -> WebApplication.class.isAssignableFrom(p.getType()))
                .filter(p -> ArrayUtils.getLength(p.getAnnotationsByType(Browser.class)) > 1).count();
        if (count > 1) {
            throw new IllegalArgumentException("Multiple WebApplication parameters sporting multiple @Browser annotations each are not supported!");
        }
        // Any method that passes the check is a template, so a method with no multi-browser
        // parameter still runs once through the default invocation.
        return true;
    }

    /**
     * One {@link TestTemplateInvocationContext} per browser of a parameter with multiple {@link Browser} annotations
     */
    @Override
    public Stream<TestTemplateInvocationContext> provideTestTemplateInvocationContexts(ExtensionContext context) {
        // Each multi-browser parameter is expanded into descriptors, and each descriptor's
        // description and capabilities become one invocation context. With no such parameter the
        // stream is empty and the default is used. The default carries null capabilities, so it
        // registers no extra resolver and WebApplication parameters fall to this class's
        // resolveParameter.
        Stream<TestTemplateInvocationContext> contexts = Arrays.stream(context.getRequiredTestMethod().getParameters()).filter(p -> WebApplication.class.isAssignableFrom(p.getType()))
                .filter(p -> ArrayUtils.getLength(p.getAnnotationsByType(Browser.class)) > 1)
                .flatMap(p -> getDeviceDescriptors(p, context))
                .map(p -> new WebApplicationTestTemplateInvocationContext(p.getLeft(), p.getRight(), context.getRequiredTestMethod()));

        //If no browsers enlisted, create a default one
        return ExtensionUtils.defaultIfEmpty(contexts, () -> Stream.of(
                new WebApplicationTestTemplateInvocationContext("Default invocation", null, context.getRequiredTestMethod())));

    }

    private Optional<? extends WebApplication> tryInitSelenium(ParameterContext parameterContext, ExtensionContext extensionContext, Pair<String, Map<String, Object>> descriptor) {
        return Optional.empty(); //TODO Implement Selenium support
    }

    /**
     * This is package-private so that tests can call it. Selenide's entry class is looked up with
     * initialize set to false, which checks that the class is present without running its static
     * initializers. Each call builds a fresh proxy and a fresh Core.
     */
    @VisibleForTesting
    Optional<WebApplication> tryInitSelenide(ParameterContext parameterContext, ExtensionContext extensionContext, Pair<String, Map<String, Object>> descriptor) {

        try {
            // The proxy takes the declared parameter type, the URL returned by
            // ExtensionUtils.getUrl for both contexts, and the capabilities from the descriptor's
            // right side.
            return Optional.ofNullable(Class.forName("com.codeborne.selenide.Selenide", false, getClass().getClassLoader()))
                //If available, return proxy class wrapped into an optional
                .map(s -> SelenideWebApplication.createProxy(
                            parameterContext.getParameter().getType(),
                            ExtensionUtils.getUrl(parameterContext, extensionContext),
                            descriptor.getRight(),
                            new Core(extensionContext)));
        } catch (ClassNotFoundException e) {
            // A missing Selenide yields empty, so resolveParameter moves on to the next library
            // instead of failing here.
            return Optional.empty();
        }
    }

    /**
     * Device descriptors pair a description with a set of capabilities, built from the parameter's {@link Browser} annotations.
     */
    private Stream<Pair<String, Map<String, Object>>> getDeviceDescriptors(final Parameter parameter, final ExtensionContext extensionContext) {
        // Passes Browser's description, capabilities and inheritCapabilities accessors so that the
        // shared ExtensionUtils logic can build descriptors from this annotation type.
        return ExtensionUtils.getDeviceDescriptors(
                parameter, Browser.class, Browser::description, Browser::capabilities, Browser::inheritCapabilities, extensionContext);
    }

}
