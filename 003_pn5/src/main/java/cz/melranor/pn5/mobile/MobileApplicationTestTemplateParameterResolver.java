/*
 * Within one template invocation, resolves MobileApplication parameters carrying more than one
 * @Device, building a proxy from the capability map fixed for that invocation. The invocation
 * context registers it per invocation, alongside the class-level extension that handles the other
 * parameters.
 */
package cz.melranor.pn5.mobile;

import cz.melranor.pn5.core.Core;
import cz.melranor.pn5.mobile.android.AndroidMobileApplication;

import java.lang.reflect.Parameter;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.ArrayUtils;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.ParameterContext;
import org.junit.jupiter.api.extension.ParameterResolutionException;
import org.junit.jupiter.api.extension.ParameterResolver;

public class MobileApplicationTestTemplateParameterResolver
        implements ParameterResolver {

    /**
     * Capabilities of the device this invocation runs for, shared by every matching parameter of
     * the invocation.
     */
    private final Map<String, Object> capabilities;

    public MobileApplicationTestTemplateParameterResolver(Map<String, Object> capabilities) {
        this.capabilities = capabilities;
    }

    @Override
    public boolean supportsParameter(ParameterContext parameterContext, ExtensionContext extensionContext) throws ParameterResolutionException {
        // The test for more than one @Device is the complement of the extension's test for at most
        // one, so no parameter is claimed by both resolvers.
        return Optional.of(parameterContext).map(ParameterContext::getParameter)
                .filter(p -> ArrayUtils.getLength(p.getAnnotationsByType(Device.class)) > 1)
                .map(Parameter::getType)
                .filter(MobileApplication.class::isAssignableFrom)
                .isPresent();
    }

    @Override
    public Object resolveParameter(ParameterContext parameterContext, ExtensionContext extensionContext) throws ParameterResolutionException {
        return AndroidMobileApplication.createProxy(parameterContext.getParameter().getType(), capabilities, new Core(extensionContext));
    }

}
