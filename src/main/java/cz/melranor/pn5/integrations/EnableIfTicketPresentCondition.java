/*
 * A JUnit 5 execution condition that lets an element run unless it carries JiraTicket and that
 * ticket cannot be found in Jira; the client comes from JiraExtensionHelper for the current
 * context.
 */
package cz.melranor.pn5.integrations;

import jakarta.ws.rs.NotFoundException;

import java.util.Optional;

import org.junit.jupiter.api.extension.ConditionEvaluationResult;
import org.junit.jupiter.api.extension.ExecutionCondition;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.platform.commons.support.AnnotationSupport;

public class EnableIfTicketPresentCondition implements ExecutionCondition {
    /**
     * Returned for every element without the annotation, so unannotated tests always run.
     */
    private static final ConditionEvaluationResult ENABLED_BY_DEFAULT = ConditionEvaluationResult.enabled("@JiraTicket is not present");

    @Override
    public ConditionEvaluationResult evaluateExecutionCondition(ExtensionContext context) {
        // Also matches JiraTicket used as a meta-annotation, and the element may be a test class
        // or a method.
        Optional<JiraTicket> optional = AnnotationSupport.findAnnotation(context.getElement(), JiraTicket.class);

        if (!optional.isPresent()) {
            return ENABLED_BY_DEFAULT;
        }

        JiraTicket jiraTicket = optional.get();
        String id = jiraTicket.value();

        Ticket t;
        try {
            // Each evaluation of an annotated element sends its own GET, with no caching here.
            t = JiraExtensionHelper.getClient(context).fetchJiraTicketByKey(id, Ticket.class);
        } catch (NotFoundException e) {
            // No such ticket (404); any other failure of the client still fails the test.
            t = new Ticket();
        }
        // A ticket that deserializes without an id counts as missing and disables the test.
        if (t.id == null) return ConditionEvaluationResult.disabled(String.format("Test is mapped to non-existent jira ticket [%s]", id));

        return ConditionEvaluationResult.enabled("Jira Ticket for the test exists");
    }
}
