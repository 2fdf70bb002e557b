/*
 * Describes one run of a device-parametrized test: its display name and, when capabilities are
 * given, a resolver that injects them into the multi-device parameter.
 */
package cz.melranor.pn5.mobile;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.extension.Extension;
import org.junit.jupiter.api.extension.TestTemplateInvocationContext;

public class MobileApplicationTestTemplateInvocationContext
        implements TestTemplateInvocationContext {

    private final String description;
    private final Method testMethod;
    private final Map<String, Object> capabilities;

    public MobileApplicationTestTemplateInvocationContext(String description, Map<String, Object> capabilities, Method testMethod) {
        this.description = description;
        this.testMethod = testMethod;
        this.capabilities = capabilities;
    }

    @Override
    public String getDisplayName(int invocationIndex) {
        // For example, index 2 with description "phone A" gives "(2) phone A", and a blank or null
        // description gives "(2) invocation".
        return String.format("(%d) %s", invocationIndex, StringUtils.isBlank(description) ? "invocation" : description);
    }

    @Override
    public List<Extension> getAdditionalExtensions() {
        // Null capabilities, as in the default invocation, register no resolver.
        return capabilities == null ? Collections.emptyList()
                : Collections.singletonList(new MobileApplicationTestTemplateParameterResolver(capabilities));
    }

}
