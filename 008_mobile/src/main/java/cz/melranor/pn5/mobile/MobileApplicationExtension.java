/*
 * JUnit 5 extension that supplies MobileApplication proxies to test parameters. When a parameter
 * carries several @Device annotations, it turns the test template into one invocation per device.
 * Parameters with at most one @Device are resolved here. Parameters with more are resolved by the
 * MobileApplicationTestTemplateParameterResolver that each invocation context adds. Every proxy
 * built here is an Android application.
 */
package cz.melranor.pn5.mobile;

import cz.melranor.pn5.config.Config;
import cz.melranor.pn5.config.ConfigHelper;
import cz.melranor.pn5.core.CoreAccessor;
import cz.melranor.pn5.core.util.ExtensionUtils;
import cz.melranor.pn5.core.webdriver.Capability;
import cz.melranor.pn5.core.webdriver.WebDriverClientExtension;
import cz.melranor.pn5.mobile.android.AndroidMobileApplication;

import java.lang.reflect.Parameter;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.ParameterContext;
import org.junit.jupiter.api.extension.ParameterResolutionException;
import org.junit.jupiter.api.extension.TestTemplateInvocationContext;
import org.junit.jupiter.api.extension.TestTemplateInvocationContextProvider;

public class MobileApplicationExtension extends WebDriverClientExtension<MobileApplication>
    implements TestTemplateInvocationContextProvider {

    public MobileApplicationExtension() {
        super(MobileApplication.class);
    }

    @Override
    public boolean supportsParameter(ParameterContext parameterContext, ExtensionContext extensionContext) throws ParameterResolutionException {
        return Optional.of(parameterContext)
            .map(ParameterContext::getParameter)
            .filter(p -> ArrayUtils.getLength(p.getAnnotationsByType(Device.class)) <= 1)
            .map(Parameter::getType)
            .filter(MobileApplication.class::isAssignableFrom)
            .isPresent();
    }

    @Override
    protected Map<String, Object> getCapabilities(Config config, Parameter parameter) {
        Triple<String, String, Map<String, Object>> descriptor = parameter.isAnnotationPresent(Device.class)
            //using explicit @Device annotation
            ? getDeviceDescriptors(parameter, config).findFirst().get()
            //getting capabilities directly from annotations
            : Triple.of("", null,
                    Stream.concat(
                                    Arrays.stream(parameter.getType().getAnnotationsByType(Capability.class)),
                                    Arrays.stream(parameter.getAnnotationsByType(Capability.class))
                            )
                            .collect(ExtensionUtils.toCapabilitiesMap(config))
            );
        return descriptor.getRight();
    }

    @Override
    protected MobileApplication createProxy(Class<? extends MobileApplication> type, String driverUrl, Map<String, Object> capabilities, CoreAccessor core) {
        //TODO Support other mobile devices
        return AndroidMobileApplication.createProxy(type, driverUrl, capabilities, core);
    }

    @Override
    public boolean supportsTestTemplate(ExtensionContext context) {
        //ensure no conflicts
        long count = Arrays.stream(context.getRequiredTestMethod().getParameters())
                .filter(p -> MobileApplication.class.isAssignableFrom(p.getType()))
                .filter(p -> ArrayUtils.getLength(p.getAnnotationsByType(Device.class)) > 1)
                .count();
        if (count > 1) {
            throw new IllegalArgumentException("Multiple MobileApplication parameters sporting multiple @Device annotations each are not supported!");
        }
        return true;
    }

    @Override
    public Stream<TestTemplateInvocationContext> provideTestTemplateInvocationContexts(ExtensionContext context) {
        Config config = ConfigHelper.getConfig(context);
        Stream<TestTemplateInvocationContext> contexts = Arrays.stream(context.getRequiredTestMethod().getParameters())
                .filter(p -> MobileApplication.class.isAssignableFrom(p.getType()))
                .filter(p -> ArrayUtils.getLength(p.getAnnotationsByType(Device.class)) > 1)
                .flatMap(p -> getDeviceDescriptors(p, config))
                .map(t -> new MobileApplicationTestTemplateInvocationContext(t.getLeft(), t.getMiddle(), t.getRight(), context.getRequiredTestMethod()));
        // With no multi-device parameter the stream is empty, so one default invocation with null
        // capabilities runs. That invocation adds no resolver, so its parameters fall back to
        // supportsParameter above.
        return ExtensionUtils.defaultIfEmpty(
                contexts,
                () -> Stream.of(new MobileApplicationTestTemplateInvocationContext("Default invocation", null, null, context.getRequiredTestMethod()))
        );
    }

    /**
     * Triples hold description, driver URL and capabilities in that order, as read by
     * provideTestTemplateInvocationContexts.
     */
    private Stream<Triple<String, String, Map<String, Object>>> getDeviceDescriptors(Parameter parameter, Config config) {
        return ExtensionUtils.getDeviceDescriptors(
                parameter,
                Device.class, Device::description, Device::capabilities, Device::inheritCapabilities,
                config
        );
    }
}
