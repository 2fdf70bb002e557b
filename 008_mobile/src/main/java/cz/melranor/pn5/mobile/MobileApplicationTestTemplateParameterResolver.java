/*
 * Parameter resolver added to one test-template invocation that builds an Android
 * MobileApplication proxy from that invocation's device settings. It takes exactly the parameters
 * MobileApplicationExtension declines: those with more than one @Device.
 */
package cz.melranor.pn5.mobile;

import cz.melranor.pn5.core.junit5.Core;
import cz.melranor.pn5.mobile.android.AndroidMobileApplication;

import java.lang.reflect.Parameter;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.ArrayUtils;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.ParameterContext;
import org.junit.jupiter.api.extension.ParameterResolutionException;
import org.junit.jupiter.api.extension.ParameterResolver;

public class MobileApplicationTestTemplateParameterResolver implements ParameterResolver {
    /**
     * Fixed per invocation and shared by every parameter this resolver handles.
     */
    private final String driverUrl;
    private final Map<String, Object> capabilities;

    public MobileApplicationTestTemplateParameterResolver(String driverUrl, Map<String, Object> capabilities) {
        this.driverUrl = driverUrl;
        this.capabilities = capabilities;
    }

    @Override
    public boolean supportsParameter(ParameterContext parameterContext, ExtensionContext extensionContext) throws ParameterResolutionException {
        return Optional.of(parameterContext)
                .map(ParameterContext::getParameter)
                .filter(p -> ArrayUtils.getLength(p.getAnnotationsByType(Device.class)) > 1)
                .map(Parameter::getType)
                .filter(MobileApplication.class::isAssignableFrom)
                .isPresent();
    }

    /**
     * Each resolution creates a new proxy and application, using the core taken from the extension
     * context.
     */
    @Override
    public Object resolveParameter(ParameterContext parameterContext, ExtensionContext extensionContext) throws ParameterResolutionException {
        //TODO Support other mobile devices
        return AndroidMobileApplication.createProxy(parameterContext.getParameter().getType(), driverUrl, capabilities, Core.get(extensionContext));
    }

}
