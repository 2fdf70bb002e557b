package cz.melranor.pn5.integrations;

import java.util.Optional;

import org.junit.jupiter.api.extension.ConditionEvaluationResult;
import org.junit.jupiter.api.extension.ExecutionCondition;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.platform.commons.support.AnnotationSupport;

public class EnableIfTicketPresentCondition implements ExecutionCondition {
    private static final ConditionEvaluationResult ENABLED_BY_DEFAULT = ConditionEvaluationResult.enabled("@JiraTicket is not present");

    @Override
    public ConditionEvaluationResult evaluateExecutionCondition(ExtensionContext context) {
        Optional<JiraTicket> optional = AnnotationSupport.findAnnotation(context.getElement(), JiraTicket.class);

        if (!optional.isPresent()) {
            return ENABLED_BY_DEFAULT;
        }

        JiraTicket jiraTicket = optional.get();
        String id = jiraTicket.value();

        Ticket t = JiraExtensionHelper.getClient(context).fetchJiraTicketByKey(id, Ticket.class);
        // A ticket that deserializes without an id counts as missing and disables the test.
        if (t.id == null) return ConditionEvaluationResult.disabled(String.format("Test is mapped to non-existent jira ticket [%s]", id));

        return ConditionEvaluationResult.enabled("Jira Ticket for the test exists");
    }
}
