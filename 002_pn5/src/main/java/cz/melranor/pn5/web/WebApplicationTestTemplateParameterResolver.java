package cz.melranor.pn5.web;

import cz.melranor.pn5.core.Core;
import cz.melranor.pn5.core.util.ExtensionUtils;
import cz.melranor.pn5.web.selenide.SelenideWebApplication;

import java.lang.reflect.Parameter;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.ArrayUtils;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.ParameterContext;
import org.junit.jupiter.api.extension.ParameterResolutionException;
import org.junit.jupiter.api.extension.ParameterResolver;

/**
 * Lombok generates the constructor for the final capabilities field. Each invocation gets its own
 * instance holding that browser's capabilities.
 */
@RequiredArgsConstructor
public class WebApplicationTestTemplateParameterResolver implements ParameterResolver {

    private final Map<String, Object> capabilities;

    @Override
    public boolean supportsParameter(ParameterContext parameterContext, ExtensionContext extensionContext) throws ParameterResolutionException {
        // Accepts only parameters with more than one @Browser, the exact complement of
        // WebApplicationExtension's filter, so each parameter has a single resolver.
        return Optional.of(parameterContext).map(ParameterContext::getParameter)
                .filter(p -> ArrayUtils.getLength(p.getAnnotationsByType(Browser.class)) > 1).map(Parameter::getType)
                .filter(WebApplication.class::isAssignableFrom).isPresent();
    }

    @Override
    public Object resolveParameter(ParameterContext parameterContext, ExtensionContext extensionContext) throws ParameterResolutionException {
        // Always builds a Selenide proxy, with no fallback to other libraries.
        return SelenideWebApplication.createProxy(parameterContext.getParameter().getType(), ExtensionUtils.getUrl(parameterContext, extensionContext),
                capabilities, new Core(extensionContext));
    }

}
