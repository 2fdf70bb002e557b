/*
 * Resolves the multi-browser WebApplication parameter of one template invocation, using the driver
 * URL and capabilities fixed when WebApplicationTestTemplateInvocationContext created this
 * resolver. supportsParameter claims only WebApplication parameters with more than one @Browser
 * annotation. resolveParameter passes the declared parameter type, the URL, the capabilities and
 * the Core of the current extension context to WebApplicationSupport.createProxy.
 */
package cz.melranor.pn5.web;

import cz.melranor.pn5.core.junit5.Core;

import java.lang.reflect.Parameter;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.ArrayUtils;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.ParameterContext;
import org.junit.jupiter.api.extension.ParameterResolutionException;
import org.junit.jupiter.api.extension.ParameterResolver;

/**
 * Each invocation gets its own instance holding that browser's driver URL and capabilities.
 */
public class WebApplicationTestTemplateParameterResolver implements ParameterResolver {

    /**
     * These are set once per invocation context and never reassigned, so every parameter resolved
     * in that invocation uses the same browser's URL and capabilities.
     */
    private final String driverUrl;
    private final Map<String, Object> capabilities;

    public WebApplicationTestTemplateParameterResolver(String driverUrl, Map<String, Object> capabilities) {
        this.driverUrl = driverUrl;
        this.capabilities = capabilities;
    }

    @Override
    public boolean supportsParameter(ParameterContext parameterContext, ExtensionContext extensionContext) throws ParameterResolutionException {
        // Requires two or more @Browser annotations, which is the exact complement of
        // WebApplicationExtension.supportsParameter, so the two resolvers never both claim one
        // parameter.
        return Optional.of(parameterContext).map(ParameterContext::getParameter)
                .filter(p -> ArrayUtils.getLength(p.getAnnotationsByType(Browser.class)) > 1).map(Parameter::getType)
                .filter(WebApplication.class::isAssignableFrom).isPresent();
    }

    @Override
    public Object resolveParameter(ParameterContext parameterContext, ExtensionContext extensionContext) throws ParameterResolutionException {
        // Every resolution builds a new proxy with its own WebApplicationSupport, so invocations
        // share no session.
        return WebApplicationSupport.createProxy(parameterContext.getParameter().getType(), driverUrl,
                capabilities, Core.get(extensionContext));
    }

}
