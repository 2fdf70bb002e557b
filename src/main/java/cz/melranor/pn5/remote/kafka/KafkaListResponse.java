/*
 * Reply to a topic listing, with the topic names plus helpers that log them or assert on
 * membership, each returning itself for chaining.
 */
package cz.melranor.pn5.remote.kafka;

import cz.melranor.pn5.core.LogLevel;
import cz.melranor.pn5.core.util.Asserts;

import java.util.Collection;

public class KafkaListResponse extends KafkaResponse
{

    public Collection<String> topics;

    public KafkaListResponse printTopics()
    {
        // Logs at DEBUG through the application that parseResponse attached, one line per topic.
        topics.forEach(
            topic -> kafkaApplication.getLogger().log(
                LogLevel.DEBUG,
                String.format("topic: %s", topic)
            )
        );
        return this;
    }

    public KafkaListResponse assertThatContainsTopicNamed(String topic)
    {
        Asserts.assertContains(
            topics,
            topic
        );
        return this;
    }

    public KafkaListResponse assertThatDoesNotContainTopicNamed(String topic)
    {
        Asserts.assertDoesNotContain(
            topics,
            topic
        );
        return this;
    }

}
