/*
 * Resolves MobileApplication parameters that carry more than one @Device, using a driver URL and
 * capability map fixed at construction. Each parameter gets a new proxy from
 * MobileApplicationSupport.createProxy, bound to the Core of the current extension context.
 */
package cz.melranor.pn5.mobile;

import cz.melranor.pn5.core.junit5.Core;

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
   * Both values come from one device descriptor and are reused for every parameter this resolver
   * handles in that invocation.
   */
  private final String driverUrl;
  private final Map<String, Object> capabilities;

  public MobileApplicationTestTemplateParameterResolver(String driverUrl, Map<String, Object> capabilities) {
    this.driverUrl = driverUrl;
    this.capabilities = capabilities;
  }

  @Override
  public boolean supportsParameter(ParameterContext parameterContext,
      ExtensionContext extensionContext) throws ParameterResolutionException {
    return Optional.of(parameterContext)
        .map(ParameterContext::getParameter)
        .filter(p -> ArrayUtils.getLength(p.getAnnotationsByType(Device.class)) > 1)
        .map(Parameter::getType)
        .filter(MobileApplication.class::isAssignableFrom)
        .isPresent();
  }

  @Override
  public Object resolveParameter(ParameterContext parameterContext,
      ExtensionContext extensionContext) throws ParameterResolutionException {
    return MobileApplicationSupport.createProxy(parameterContext.getParameter().getType(),
        driverUrl, capabilities, Core.get(extensionContext));
  }
}
