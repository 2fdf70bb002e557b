/*
 * Joins the remote driver agent contract with Kafka operations, adding nothing.
 */
package cz.melranor.pn5.remote.kafka;

import cz.melranor.pn5.core.webdriver.RemoteDriverAgent;

public interface KafkaAgent extends RemoteDriverAgent, KafkaDsl {
}
