package cz.melranor.pn5.remote.kafka;

/**
 * One message of a read reply, as the farm sends it: where it is stored, when it was written
 * (epoch milliseconds), its key (null when it has none) and its value.
 */
public class KafkaMessage
{

    public int partition;

    public long offset;

    public long timestamp;

    public String key;

    public String value;

}
