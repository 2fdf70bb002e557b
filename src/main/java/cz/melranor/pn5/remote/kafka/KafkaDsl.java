/*
 * Kafka operations shared by the application and the agent: listing and creating topics, building
 * read queries, choosing a write partition, and writing messages.
 */
package cz.melranor.pn5.remote.kafka;

public interface KafkaDsl
{

    KafkaListResponse listTopics();

    KafkaResponse createTopic(String topic);

    ReadQuery queryTopic(String topic);

    KafkaApplication withPartition(int partitionId);

    KafkaWriteResponse writeMessage(String topic, String message);

    KafkaWriteResponse writeMessage(String topic, String key, String message);

}
