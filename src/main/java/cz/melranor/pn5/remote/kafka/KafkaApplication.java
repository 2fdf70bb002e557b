/*
 * Redeclares the inherited Kafka operations so implementations of this endpoint supply concrete
 * response types.
 */
package cz.melranor.pn5.remote.kafka;

import cz.melranor.pn5.core.CoreAccessor;
import cz.melranor.pn5.core.EndpointDsl;
import cz.melranor.pn5.core.SessionManager;

public interface KafkaApplication extends EndpointDsl, CoreAccessor,
    KafkaDsl, SessionManager<KafkaApplication> {
  @Override
  KafkaListResponse listTopics();

  @Override
  KafkaResponse createTopic(String topic);

  @Override
  ReadQuery queryTopic(String topic);


  @Override
  KafkaWriteResponse writeMessage(String topic, String value);

  /**
   * Keyed overload of writeMessage; the other form takes only topic and value.
   */
  @Override
  KafkaWriteResponse writeMessage(String topic, String key, String value);
}
