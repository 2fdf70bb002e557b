/*
 * Returns the JiraClient that JiraClientExtension stored globally, throwing IllegalStateException
 * when no client was stored.
 */
package cz.melranor.pn5.integrations;

import org.junit.jupiter.api.extension.ExtensionContext;

public class JiraExtensionHelper {

    public static JiraClient getClient(ExtensionContext context) {
        JiraClient jiraClient = context.getStore(ExtensionContext.Namespace.GLOBAL).get(JiraClient.class, JiraClient.class);
        if (jiraClient == null) {
            throw new IllegalStateException("Cannot find JiraClient. Is it configured correctly?");
        }

        return jiraClient;
    }
}
