/*
 * Describes one run of a multi-browser test template. It carries a description, a driver URL,
 * capabilities and the test method. It names the run for JUnit's report and, when capabilities are
 * present, adds a resolver that builds that browser's WebApplication.
 */
package cz.melranor.pn5.web;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.extension.Extension;
import org.junit.jupiter.api.extension.TestTemplateInvocationContext;

/**
 * Default implementation for {@link TestTemplateInvocationContext} with a custom parameter resolver for multiple {@link WebApplication} parameters.
 */
public class WebApplicationTestTemplateInvocationContext implements TestTemplateInvocationContext {

    private final String description;
    private final Method testMethod;
    private final String driverUrl;
    private final Map<String, Object> capabilities;

    public WebApplicationTestTemplateInvocationContext(String description, String driverUrl, Map<String, Object> capabilities, Method testMethod) {
        this.description = description;
        this.driverUrl = driverUrl;
        this.testMethod = testMethod;
        this.capabilities = capabilities;
    }

    @Override
    public String getDisplayName(int invocationIndex) {
        // A blank or null description falls back to the word invocation. For example, index 2 with
        // an empty description gives "(2) invocation", and index 1 with "Chrome" gives "(1)
        // Chrome".
        return String.format("(%d) %s", invocationIndex, StringUtils.isBlank(description) ? "invocation" : description);
    }

    /**
     * Register a dedicated {@link WebApplicationTestTemplateParameterResolver} that will apply current invocation conditions
     */
    @Override
    public List<Extension> getAdditionalExtensions() {
        // Null capabilities, as in WebApplicationExtension's default invocation, add no resolver
        // and leave parameters to the resolvers already registered. Otherwise each call creates a
        // new resolver.
        return capabilities == null ? Collections.emptyList() : Collections.singletonList(new WebApplicationTestTemplateParameterResolver(driverUrl, capabilities));
    }

}
