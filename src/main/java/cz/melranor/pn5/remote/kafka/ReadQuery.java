/*
 * Builds a topic read by accumulating optional filters. It then sends them through the
 * application's agent, where null fields are left out of the request. A fixed offset and the tail
 * or time filters exclude each other. Whichever is set first makes the other setters throw, so the
 * order of calls decides which one fails.
 */
package cz.melranor.pn5.remote.kafka;

import java.time.Duration;
import java.time.Instant;

@SuppressWarnings("UnusedReturnValue")
public class ReadQuery
{

    /**
     * Kept so getMessages can reach the application's current agent.
     */
    protected final KafkaApplicationSupport application;

    protected String topic;

    protected Integer partitionId = null;

    protected Integer offset = null;

    /**
     * Unlike the other filters it has no setter here. When left null, the agent's default consumer
     * group is used.
     */
    protected String consumerGroupId;

    protected Integer maxCount = null;

    protected Integer tailOffsets = null;

    protected Long dateStart = null;

    protected Long dateEnd = null;

    public ReadQuery(KafkaApplicationSupport application, String topic)
    {
        this.application = application;
        this.topic = topic;
    }

    public ReadQuery onPartition(int partition)
    {
        this.partitionId = partition;
        return this;
    }

    public ReadQuery atOffset(int offset)
    {
        // Rejected once any tail count or time bound is set; the reverse checks live in those
        // setters.
        if(tailOffsets != null || dateStart != null || dateEnd != null)
        {
            throw new IllegalStateException("After setting other filters, specifying a specific offset does not make sense.");
        }
        this.offset = offset;
        return this;
    }

    public ReadQuery limitedToMaxMessageCountOf(int maxCount)
    {
        this.maxCount = maxCount;
        return this;
    }

    @SuppressWarnings("SpellCheckingInspection")
    public ReadQuery forLatestPerPartitionCount(int tailOffsets)
    {
        if(offset != null)
        {
            throw new IllegalStateException("Because you have set a specific offset this filter does not make sense.");
        }
        this.tailOffsets = tailOffsets;
        return this;
    }

    public ReadQuery forTimestampAfter(long millisStart)
    {
        if(offset != null)
        {
            throw new IllegalStateException("Because you have set a specific offset this filter does not make sense.");
        }
        this.dateStart = millisStart;
        return this;
    }

    public ReadQuery forTimestampBefore(long millisEnd)
    {
        if(offset != null)
        {
            throw new IllegalStateException("Because you have set a specific offset this filter does not make sense.");
        }
        this.dateEnd = millisEnd;
        return this;
    }

    public ReadQuery forYoungerThan(int seconds)
    {
        if(offset != null)
        {
            throw new IllegalStateException("Because you have set a specific offset this filter does not make sense.");
        }
        // For example, with seconds = 60 the lower bound is the current time minus 60000 ms, so
        // only messages from the last minute qualify.
        this.dateStart = Instant.now().minus(Duration.ofSeconds(seconds)).toEpochMilli();
        return this;
    }

    public ReadQuery forOlderThan(int ageInSeconds)
    {
        if(offset != null)
        {
            throw new IllegalStateException("Because you have set a specific offset this filter does not make sense.");
        }
        // Sets the upper bound: with ageInSeconds = 30, messages newer than 30 seconds ago are
        // excluded.
        this.dateEnd = Instant.now().minus(Duration.ofSeconds(ageInSeconds)).toEpochMilli();
        return this;
    }

    public ReadQuery forAgedBetween(int minAgeInSeconds, int maxAgeInSeconds)
    {
        if(offset != null)
        {
            throw new IllegalStateException("Because you have set a specific offset this filter does not make sense.");
        }
        // The larger age gives the start and the smaller the end. (10, 60) keeps messages aged
        // between 10 and 60 seconds. Each bound reads the clock separately.
        this.forYoungerThan(maxAgeInSeconds);
        this.forOlderThan(minAgeInSeconds);
        return this;
    }

    public ReadQuery forTimestampBetween(long dateStart, long dateEnd)
    {
        if(offset != null)
        {
            throw new IllegalStateException("Because you have set a specific offset this filter does not make sense.");
        }
        // Delegates to the single-bound setters, which repeat the offset check and overwrite any
        // earlier start or end.
        this.forTimestampAfter(dateStart);
        this.forTimestampBefore(dateEnd);
        return this;
    }

    public KafkaReadResponse getMessages()
    {
        // Each call sends a new read request with the query's current fields and returns a new
        // response.
        return application.agent.read(this);
    }

}
