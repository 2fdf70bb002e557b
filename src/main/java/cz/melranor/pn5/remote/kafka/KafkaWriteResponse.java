/*
 * Reply to a message write, carrying where the message landed and its serialized sizes. It can log
 * these at DEBUG, with the timestamp formatted as a date and time.
 */
package cz.melranor.pn5.remote.kafka;

import cz.melranor.pn5.core.LogLevel;
import cz.melranor.pn5.logging.LoggingUtils;

@SuppressWarnings("UnusedReturnValue")
public class KafkaWriteResponse extends KafkaResponse
{

    public long offset;

    public long timestamp;

    public int serializedKeySize;

    public int serializedValueSize;

    public int partition;

    public KafkaWriteResponse printPostedMessageInfo()
    {
        kafkaApplication.getLogger().log(
            LogLevel.DEBUG,
            "partition: {}\t,offset: {}\ttimestamp: {}\tkeySize: {}\tvalueSize: {}",
            partition,
            offset,
            LoggingUtils.formatDateTime(timestamp),
            serializedKeySize,
            serializedValueSize
        );
        return this;
    }

}
