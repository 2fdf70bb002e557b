/*
 * Runs Kafka as a session-based application that creates a KafkaAgentSupport at session start and
 * closes and drops it at session end. Each public Kafka call except withPartition first checks
 * that a session is running, then forwards to the agent. queryTopic returns a ReadQuery that later
 * reaches this object's agent directly to run the read.
 */
package cz.melranor.pn5.remote.kafka;

import cz.melranor.pn5.core.CoreAccessor;
import cz.melranor.pn5.core.webdriver.ApplicationSupport;
import cz.melranor.pn5.core.webdriver.RemoteDriverAgent;

import java.util.Map;

public class KafkaApplicationSupport extends ApplicationSupport<KafkaApplication> implements KafkaApplication
{

    /**
     * Also read by ReadQuery.getMessages in this package. It is null outside a session.
     */
    protected KafkaAgentSupport agent;

    public KafkaApplicationSupport(
        CoreAccessor core,
        String driverUrl,
        Map<String, Object> capabilities
    )
    {
        super(core, driverUrl, capabilities);
    }

    @Override
    protected void startSessionImplementation()
    {
        agent = newAgent();
    }

    @Override
    public KafkaAgentSupport newAgent()
    {
        return new KafkaAgentSupport(
            this,
            capabilities,
            driverUrl
        );
    }

    @Override
    public RemoteDriverAgent agent()
    {
        return agent;
    }

    @Override
    protected void closeSessionImplementation()
    {
        if(agent != null)
        {
            attemptClosingSession(agent);
            agent = null;
        }
    }

    /**
     * Stored on the current agent. A new session creates a new agent, so the default does not
     * carry over to it.
     */
    public KafkaApplication setDefaultConsumerGroupId(String defaultConsumerGroupId)
    {

        checkSessionStarted();

        agent.defaultConsumerGroupId = defaultConsumerGroupId;

        return this;

    }

    public KafkaApplication unsetDefaultConsumerGroupId()
    {

        checkSessionStarted();

        agent.defaultConsumerGroupId = null;

        return this;

    }

    @Override
    public KafkaListResponse listTopics()
    {

        checkSessionStarted();

        return agent.listTopics();

    }

    @Override
    public KafkaResponse createTopic(String topic)
    {

        checkSessionStarted();

        return agent.createTopic(topic);

    }

    @Override
    public ReadQuery queryTopic(String topic)
    {

        checkSessionStarted();

        return new ReadQuery(
            this,
            topic
        );

    }

    @Override
    public KafkaApplication withPartition(int partitionId)
    {
        // Returns the application itself, via the agent, so a write can be chained after it; the
        // partition then applies to every later write.
        return agent.withPartition(partitionId);
    }

    @Override
    public KafkaWriteResponse writeMessage(String topic, String message)
    {
        // Calls write on the agent directly, skipping the agent's writeMessage wrappers.
        checkSessionStarted();

        return agent.write(
            topic,
            null,
            message
        );
    }

    @Override
    public KafkaWriteResponse writeMessage(String topic, String key, String message)
    {
        checkSessionStarted();

        return agent.write(
            topic,
            key,
            message
        );
    }

}
