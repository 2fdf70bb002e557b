/*
 * One test-template invocation for a device. It names the invocation and, when capabilities are
 * present, registers a parameter resolver carrying that device's driver URL and capabilities.
 */
package cz.melranor.pn5.mobile;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.extension.Extension;
import org.junit.jupiter.api.extension.TestTemplateInvocationContext;

public class MobileApplicationTestTemplateInvocationContext implements TestTemplateInvocationContext {
    private final String description;
    private final Method testMethod;
    private final String driverUrl;
    private final Map<String, Object> capabilities;
    public MobileApplicationTestTemplateInvocationContext(String description, String driverUrl, Map<String, Object> capabilities, Method testMethod) {
        this.description = description;
        this.driverUrl = driverUrl;
        this.testMethod = testMethod;
        this.capabilities = capabilities;
    }

    /**
     * Example: index 2 with description "Pixel" gives "(2) Pixel"; a blank description gives "(2)
     * invocation".
     */
    @Override
    public String getDisplayName(int invocationIndex) {
        return String.format("(%d) %s", invocationIndex, StringUtils.isBlank(description) ? "invocation" : description);
    }

    /**
     * Null capabilities mark the default invocation, which adds no resolver, so its parameters go
     * to MobileApplicationExtension instead.
     */
    @Override
    public List<Extension> getAdditionalExtensions() {
        return capabilities == null
                ? Collections.emptyList()
                : Collections.singletonList(new MobileApplicationTestTemplateParameterResolver(driverUrl, capabilities));
    }

}
