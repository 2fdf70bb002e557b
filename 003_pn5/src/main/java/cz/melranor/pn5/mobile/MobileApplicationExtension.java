/*
 * Resolves MobileApplication test parameters into proxies, and runs a test once per device when a
 * parameter carries several @Device annotations. Parameters with zero or one @Device are resolved
 * here. Those with more are resolved by the resolver that each invocation context registers with
 * its own capabilities. Both paths call AndroidMobileApplication.createProxy with a new Core for
 * the current context.
 */
package cz.melranor.pn5.mobile;

import cz.melranor.pn5.core.Core;
import cz.melranor.pn5.core.util.ExtensionUtils;
import cz.melranor.pn5.core.webdriver.Capability;
import cz.melranor.pn5.mobile.android.AndroidMobileApplication;

import java.lang.reflect.Parameter;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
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
 * Mobile application extension.
 *
 * Mobile application extension allows simple parametrization via annotations.
 *
 */
public class MobileApplicationExtension
        implements ParameterResolver, TestTemplateInvocationContextProvider {

    @Override
    public boolean supportsParameter(ParameterContext parameterContext, ExtensionContext extensionContext) throws ParameterResolutionException {
        // Accepts only MobileApplication-typed parameters with at most one @Device. The
        // per-invocation resolver takes the case of more than one, so no parameter is claimed by
        // both.
        return Optional.of(parameterContext).map(ParameterContext::getParameter)
                .filter(p -> ArrayUtils.getLength(p.getAnnotationsByType(Device.class)) <= 1)
                .map(Parameter::getType)
                .filter(MobileApplication.class::isAssignableFrom)
                .isPresent();
    }

    @Override
    public Object resolveParameter(ParameterContext parameterContext, ExtensionContext extensionContext) throws ParameterResolutionException {
        Parameter parameter = parameterContext.getParameter();
        // With a single @Device, the first descriptor's capabilities are used, so the stream must
        // yield at least one entry. Otherwise capabilities are gathered from @Capability on the
        // parameter's type first, then on the parameter itself. Only the map on the right side is
        // used below.
        Pair<String, Map<String, Object>> descriptor = parameter.isAnnotationPresent(Device.class)
                ? getDeviceDescriptors(parameter, extensionContext).findFirst().get()
                : Pair.of("", Stream.concat(Arrays.stream(parameter.getType().getAnnotationsByType(Capability.class)), Arrays.stream(parameter.getAnnotationsByType(Capability.class)))
                    .collect(ExtensionUtils.toCapabilitiesMap(extensionContext)));
        return AndroidMobileApplication.createProxy(parameter.getType(), descriptor.getRight(), new Core(extensionContext));
    }

    @Override
    public boolean supportsTestTemplate(ExtensionContext context) {
        long count = Arrays.stream(context.getRequiredTestMethod().getParameters())
                .filter(p -> MobileApplication.class.isAssignableFrom(p.getType()))
                .filter(p -> ArrayUtils.getLength(p.getAnnotationsByType(Device.class)) > 1)
                .count();
        // Only one multi-device parameter can drive the invocations. Any other method is accepted
        // as a template, even one without such a parameter.
        if (count > 1) {
            throw new IllegalArgumentException("Multiple MobileApplication parameters sporting multiple @Device annotations each are not supported!");
        }
        return true;
    }

    @Override
    public Stream<TestTemplateInvocationContext> provideTestTemplateInvocationContexts(ExtensionContext context) {
        // Builds one invocation context per device descriptor of the multi-device parameter; for
        // example, three @Device annotations give three invocations, each with its own description
        // and capabilities.
        Stream<TestTemplateInvocationContext> contexts = Arrays.stream(context.getRequiredTestMethod().getParameters())
                .filter(p -> MobileApplication.class.isAssignableFrom(p.getType()))
                .filter(p -> ArrayUtils.getLength(p.getAnnotationsByType(Device.class)) > 1)
                .flatMap(p -> getDeviceDescriptors(p, context))
                .map(p -> new MobileApplicationTestTemplateInvocationContext(p.getLeft(), p.getRight(), context.getRequiredTestMethod()));
        // With no multi-device parameter, a single "Default invocation" with null capabilities
        // runs and registers no extra resolver, so parameters are resolved by the methods above.
        return ExtensionUtils.defaultIfEmpty(contexts,
                () -> Stream.of(new MobileApplicationTestTemplateInvocationContext("Default invocation", null, context.getRequiredTestMethod())));
    }

    private Stream<Pair<String, Map<String, Object>>> getDeviceDescriptors(Parameter parameter, ExtensionContext extensionContext) {
        return ExtensionUtils.getDeviceDescriptors(parameter, Device.class, Device::description, Device::capabilities, Device::inheritCapabilities, extensionContext);
    }

}
