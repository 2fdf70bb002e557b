/*
 * Reply to a read query, holding the returned messages with helpers to log, assert on, deserialize
 * and filter them. The filters replace messages with a narrowed copy. The first filter saves the
 * server's original collection, so filters can be stacked and unfilter always restores the full
 * set rather than an intermediate one. The assertions and conversions act on whatever messages
 * currently holds.
 */
package cz.melranor.pn5.remote.kafka;

import com.fasterxml.jackson.core.JsonProcessingException;

import cz.melranor.pn5.core.LogLevel;
import cz.melranor.pn5.core.util.Asserts;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

public class KafkaReadResponse extends KafkaResponse
{

    /**
     * The current view, which the filter methods replace.
     */
    public Collection<KafkaMessage> messages;

    /**
     * Set only by the first filter call and never overwritten afterwards.
     */
    private Collection<KafkaMessage> unfilteredMessages;

    public KafkaReadResponse printMessages()
    {
        messages.forEach(
            kafkaMessage -> kafkaApplication.getLogger().log(
                LogLevel.DEBUG,
                String.format(
                    "partition: %d\toffset: %d\tdate: %s\tkey: %s\tvalue: %s",
                    kafkaMessage.partition,
                    kafkaMessage.offset,
                    Instant.ofEpochMilli(kafkaMessage.timestamp),
                    kafkaMessage.key,
                    kafkaMessage.value
                )
            )
        );
        return this;
    }

    public KafkaReadResponse assertThatContainsMessageValue(String value)
    {
        // A case-insensitive exact match on the value, and any one matching message is enough.
        Optional<KafkaMessage> optionalKafkaMessage = messages.stream().
            filter(kafkaMessage -> kafkaMessage.value.equalsIgnoreCase(value)).
            findAny();

        Asserts.assertTrue(
            "no message found with value " + value,
            optionalKafkaMessage.isPresent()
        );
        return this;
    }

    public KafkaReadResponse assertThatMessageCountIsAtLeast(int minCount)
    {
        Asserts.assertTrue(
            "message count was not at least " + minCount + " but was " + messages.size(),
            messages.size() >= minCount
        );
        return this;
    }

    public <PoJo> KafkaReadResponse filterMessagesHavingSubstring(String substring)
    {
        // Saving only when still null keeps the first, unfiltered collection even after several
        // filters.
        if(unfilteredMessages == null)
        {
            unfilteredMessages = messages;
        }
        // A case-sensitive substring test, unlike the equality check in
        // assertThatContainsMessageValue.
        messages = messages.stream().
            filter(kafkaMessage -> kafkaMessage.value.contains(substring)).
            collect(Collectors.toCollection(ArrayList::new));

        return this;
    }

    @Deprecated(forRemoval = true)
    public <PoJo> Collection<PoJo> messagesAsCollectionOf(Class<PoJo> pojoClass)
    {
        return messages.stream().
            map(kafkaMessage -> createPojoObject(
                pojoClass,
                kafkaMessage,
                true
            )).
            filter(Optional::isPresent).
            map(Optional::get).
            collect(Collectors.toList());
    }

    public <PoJo> List<PoJo> messagesAsListOf(Class<PoJo> pojoClass)
    {
        // Messages whose value does not parse as the target type are dropped from the list rather
        // than failing the call, and each drop is logged at TRACE.
        return messages.stream().
            map(kafkaMessage -> createPojoObject(
                pojoClass,
                kafkaMessage,
                true
            )).
            filter(Optional::isPresent).
            map(Optional::get).
            collect(Collectors.toList());
    }

    // reportFailure controls whether a failed deserialization is logged
    private <PoJo> Optional<PoJo> createPojoObject(Class<PoJo> pojoClass, KafkaMessage kafkaMessage, boolean reportFailure)
    {
        try
        {
            return Optional.of(MAPPER.readValue(
                kafkaMessage.value,
                pojoClass
            ));
        }
        catch(JsonProcessingException e)
        {
            if(reportFailure)
            {
                kafkaApplication.getLogger().
                    log(
                        LogLevel.TRACE,
                        "Cannot deserialize message as {}: {}",
                        pojoClass.getSimpleName(),
                        kafkaMessage.value
                    );
            }
            return Optional.empty();
        }
    }

    public <PoJo> KafkaReadResponse filterMessagesHaving(Class<PoJo> pojoClass, Function<PoJo, Boolean> assertion)
    {
        if(unfilteredMessages == null)
        {
            unfilteredMessages = messages;
        }
        // A value that does not parse as the target type counts as a non-match and is dropped
        // without logging. Only parsed objects reach the predicate.
        messages = messages.stream().
            filter(kafkaMessage -> {

                Optional<PoJo> maybePojo = createPojoObject(
                    pojoClass,
                    kafkaMessage,
                    false
                );

                if(maybePojo.isPresent())
                {
                    return assertion.apply(maybePojo.get());
                }
                else
                {
                    return false;
                }

            }).
            collect(Collectors.toCollection(ArrayList::new));

        return this;
    }

    public KafkaReadResponse unfilter()
    {
        // Without a prior filter this does nothing. The saved original stays, so later filters
        // start from the current view but unfilter still returns to the original.
        if(unfilteredMessages != null)
        {
            messages = unfilteredMessages;
        }
        return this;
    }

}
