/*
 * A JUnit extension that supplies MobileApplication proxies to test parameters in two ways.
 * Parameters with at most one @Device are resolved here, with getCapabilities building the
 * capability map and createProxy building the proxy. Parameters with several @Device annotations
 * turn the test into a template with one invocation context per device descriptor. At most one
 * such parameter is allowed per method, and a method with none runs once as a default invocation.
 */
package cz.melranor.pn5.mobile;

import cz.melranor.pn5.config.Config;
import cz.melranor.pn5.config.ConfigHelper;
import cz.melranor.pn5.core.CoreAccessor;
import cz.melranor.pn5.core.util.ExtensionUtils;
import cz.melranor.pn5.core.webdriver.Capability;
import cz.melranor.pn5.core.webdriver.WebDriverClientExtension;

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

/**
 * Prepares {@link MobileApplication} proxies for parameters of individual JUnit test methods.
 *
 */
public class MobileApplicationExtension extends WebDriverClientExtension<MobileApplication> implements TestTemplateInvocationContextProvider {

  public MobileApplicationExtension() {
    super(MobileApplication.class);
  }

  @Override
  public boolean supportsParameter(ParameterContext parameterContext,
      ExtensionContext extensionContext) throws ParameterResolutionException {
    return Optional.of(parameterContext)
        .map(ParameterContext::getParameter)
        .filter(p -> ArrayUtils.getLength(p.getAnnotationsByType(Device.class)) <= 1)
        .map(Parameter::getType)
        .filter(MobileApplication.class::isAssignableFrom)
        .isPresent();
  }

  @Override
  protected Map<String, Object> getCapabilities(Config config, Parameter parameter) {
    // With @Device present, the first descriptor from getDeviceDescriptors is used. Without it,
    // @Capability annotations on the parameter's type come first and those on the parameter itself
    // follow, and ExtensionUtils merges them into one map using config.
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
    // Only the capability map leaves this method; the description and the middle element of the
    // triple are dropped.
    return descriptor.getRight();
  }

  @Override
  protected MobileApplication createProxy(Class<? extends MobileApplication> type, String driverUrl,
      Map<String, Object> capabilities, CoreAccessor core) {
    return MobileApplicationSupport.createProxy(type, driverUrl, capabilities, core);
  }

  @Override
  public boolean supportsTestTemplate(ExtensionContext context) {
    // Counts parameters that are MobileApplication and carry more than one @Device. Example: two
    // parameters with two @Device each give a count of 2 and an IllegalArgumentException, while
    // zero or one such parameter returns true.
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
  public Stream<TestTemplateInvocationContext> provideTestTemplateInvocationContexts(
      ExtensionContext context) {

    Config config = ConfigHelper.getConfig(context);

    // Each descriptor triple becomes one invocation: its left part is the display name, and its
    // middle and right parts are passed on together with the test method, so a parameter with N
    // descriptors runs the test N times.
    Stream<TestTemplateInvocationContext> contexts = Arrays.stream(context.getRequiredTestMethod().getParameters())
        .filter(p -> MobileApplication.class.isAssignableFrom(p.getType()))
        .filter(p -> ArrayUtils.getLength(p.getAnnotationsByType(Device.class)) > 1)
        .flatMap(p -> getDeviceDescriptors(p, config))
        .map(t -> new MobileApplicationTestTemplateInvocationContext(t.getLeft(), t.getMiddle(), t.getRight(), context.getRequiredTestMethod()));

    // If no parameter has several @Device annotations, the stream is empty. A single "Default
    // invocation" context with null middle and capability values then keeps the test running once,
    // and its parameters are resolved through supportsParameter above.
    return ExtensionUtils.defaultIfEmpty(contexts, () -> Stream.of(new MobileApplicationTestTemplateInvocationContext("Default invocation", null, null, context.getRequiredTestMethod())));
  }

  private Stream<Triple<String, String, Map<String, Object>>> getDeviceDescriptors(Parameter parameter, Config config) {
    return ExtensionUtils.getDeviceDescriptors(parameter, Device.class, Device::description, Device::capabilities, Device::inheritCapabilities, config);
  }

}
