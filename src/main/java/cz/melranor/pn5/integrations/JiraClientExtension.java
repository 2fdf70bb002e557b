/*
 * JUnit 5 before-all hook that puts one JiraClient in the GLOBAL store, but only when server,
 * username and password are all configured. Otherwise it just logs, and
 * JiraExtensionHelper.getClient later throws.
 */
package cz.melranor.pn5.integrations;

import cz.melranor.pn5.config.Config;
import cz.melranor.pn5.config.ConfigHelper;

import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiraClientExtension implements BeforeAllCallback {
    private static final Logger LOG = LoggerFactory.getLogger(JiraClientExtension.class);

    @Override
    public void beforeAll(ExtensionContext context) {
        Config config = ConfigHelper.getConfig(context);
        if (config.containsKey("jira.server") && config.containsKey("jira.username") && config.containsKey("jira.password")) {
            initJiraClient(context);
        } else {
            LOG.info("JiraClientExtension is enabled, but is not fully configured. ");
        }
    }

    private void initJiraClient(ExtensionContext context) {
        // Keyed by JiraClient.class in GLOBAL, so the constructor, with its field fetch, runs at
        // most once across test classes.
        context.getStore(ExtensionContext.Namespace.GLOBAL).getOrComputeIfAbsent(JiraClient.class,
                key -> new JiraClient(ConfigHelper.getConfig(context)));
    }
}
