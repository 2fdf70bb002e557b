/*
 * JUnit 5 parameter resolver that builds a client for any test parameter whose declared type is
 * CLIENT or a subtype of it. For each such parameter it reads the run's config and resolves the
 * driver URL and capability map from annotations. It then hands these to createProxy, which
 * subclasses implement to build the object injected into the test.
 */
package cz.melranor.pn5.core.webdriver;

import cz.melranor.pn5.config.Config;
import cz.melranor.pn5.config.ConfigHelper;
import cz.melranor.pn5.core.CoreAccessor;
import cz.melranor.pn5.core.junit5.Core;
import cz.melranor.pn5.core.util.ExtensionUtils;

import java.lang.reflect.Parameter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.ParameterContext;
import org.junit.jupiter.api.extension.ParameterResolutionException;
import org.junit.jupiter.api.extension.ParameterResolver;

public abstract class WebDriverClientExtension<CLIENT> implements ParameterResolver {

    private final Class<CLIENT> clientType;

    public WebDriverClientExtension(Class<CLIENT> clientType) {
        this.clientType = clientType;
    }

    @Override
    public boolean supportsParameter(ParameterContext parameterContext, ExtensionContext extensionContext)
            throws ParameterResolutionException {

        // Optional.of only chains the steps, and the result is whether clientType can be assigned
        // from the parameter's declared type.
        return Optional.of(parameterContext)
                .map(ParameterContext::getParameter)
                .map(Parameter::getType)
                .filter(clientType::isAssignableFrom)
                .isPresent();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object resolveParameter(ParameterContext parameterContext, ExtensionContext extensionContext)
            throws ParameterResolutionException {

        Parameter parameter = parameterContext.getParameter();
        Config config = ConfigHelper.getConfig(extensionContext);
        // A @Url on the parameter wins over the one on its type.
        String driverUrl = ExtensionUtils.getDriverUrl(parameter.isAnnotationPresent(Url.class) ? parameter : parameter.getType(), config);

        // The cast holds because supportsParameter admitted only subtypes of CLIENT.
        return createProxy((Class<? extends CLIENT>) parameter.getType(), driverUrl, getCapabilities(config, parameter), Core.get(extensionContext));
    }

    protected Map<String, Object> getCapabilities(Config config, Parameter parameter) {
        // Type capabilities come first and parameter ones second, so a parameter @Capability
        // overrides one with the same key on its type; unlike getDeviceDescriptors, no inheritance
        // switch applies.
        return Stream.concat(
                Arrays.stream(parameter.getType().getAnnotationsByType(Capability.class)),
                Arrays.stream(parameter.getAnnotationsByType(Capability.class))
        ).collect(ExtensionUtils.toCapabilitiesMap(config));
    }

    /**
     * The nested capability map under group, created when absent, e.g. "bstack:options".
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> ensureCapabilitiesGroup(Map<String, Object> capabilities, String group) {
        return (Map<String, Object>) capabilities.computeIfAbsent(group, g -> new HashMap<String, Object>());
    }

    /**
     * Receives the declared parameter type, the resolved URL and the capability map just
     * collected, and returns the object injected into the test.
     */
    protected abstract CLIENT createProxy(Class<? extends CLIENT> clientType, String driverUrl, Map<String, Object> capabilities, CoreAccessor core);
}
