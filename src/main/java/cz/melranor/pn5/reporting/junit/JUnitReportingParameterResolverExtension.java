/*
 * Lets a test method declare a Reporter parameter and receive the reporter stored for its context.
 * supportsParameter accepts a parameter only on methods annotated with ReportTo, and only when its
 * declared type is exactly Reporter.
 */
package cz.melranor.pn5.reporting.junit;

import cz.melranor.pn5.reporting.ReportTo;
import cz.melranor.pn5.reporting.Reporter;

import java.lang.reflect.Parameter;
import java.util.Optional;

import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.ParameterContext;
import org.junit.jupiter.api.extension.ParameterResolutionException;
import org.junit.jupiter.api.extension.ParameterResolver;
import org.junit.platform.commons.support.AnnotationSupport;

public class JUnitReportingParameterResolverExtension implements ParameterResolver {

    @Override
    public boolean supportsParameter(ParameterContext parameterContext, ExtensionContext extensionContext) throws ParameterResolutionException {
        // For contexts without a test method the Optional is empty and the annotation check fails.
        // The equals test means subtypes of Reporter, and supertypes such as Object, are not
        // resolved.
        return Optional.of(parameterContext)
                .filter(pc -> AnnotationSupport.findAnnotation(extensionContext.getTestMethod(), ReportTo.class).isPresent())
                .map(ParameterContext::getParameter)
                .map(Parameter::getType)
                .filter(type -> type.equals(Reporter.class))
                .isPresent();
    }


    @Override
    public Object resolveParameter(ParameterContext parameterContext, ExtensionContext extensionContext) throws ParameterResolutionException {
        // Yields null if no reporter was stored for this context.
        return JUnitReporterStorageSupport.findReporterIn(extensionContext).orElse(null);
    }
}
