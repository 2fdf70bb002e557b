/*
 * Sends Kafka list, create, read and write commands over a remote WebDriver session as custom
 * endpoints. Each command builds a parameter map and executes it through the base driver.
 * parseResponse then converts the reply into a KafkaResponse subtype and attaches the owning
 * application so response helpers can log. Two values persist on the agent between calls: a
 * partition chosen by withPartition, which every later write sends, and a default consumer group
 * that reads use when a query names none.
 */
package cz.melranor.pn5.remote.kafka;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import cz.melranor.pn5.core.webdriver.AbstractRemoteDriverAgent;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.openqa.selenium.remote.CommandInfo;
import org.openqa.selenium.remote.Response;
import org.openqa.selenium.remote.http.HttpMethod;

@SuppressWarnings({"unchecked", "UnusedReturnValue"})
public class KafkaAgentSupport extends AbstractRemoteDriverAgent implements KafkaAgent
{

    //commands

    private static final String LIST = "kafka_list";
    private static final String CREATE = "kafka_create";
    private static final String READ = "kafka_read";
    private static final String WRITE = "kafka_write";

    // LIST is a GET with no body; CREATE, READ and WRITE are POSTs carrying JSON parameter maps.
    private static final Map<String, CommandInfo> ADDITIONAL_COMMANDS;

    static
    {
        ADDITIONAL_COMMANDS = new HashMap<>();
        ADDITIONAL_COMMANDS.put(
            LIST,
            new CommandInfo(
                "/session/:sessionId/kafka/list",
                HttpMethod.GET
            )
        );
        ADDITIONAL_COMMANDS.put(
            CREATE,
            new CommandInfo(
                "/session/:sessionId/kafka/create",
                HttpMethod.POST
            )
        );
        ADDITIONAL_COMMANDS.put(
            READ,
            new CommandInfo(
                "/session/:sessionId/kafka/read",
                HttpMethod.POST
            )
        );
        ADDITIONAL_COMMANDS.put(
            WRITE,
            new CommandInfo(
                "/session/:sessionId/kafka/write",
                HttpMethod.POST
            )
        );
    }

    // Null means writes send no partition. Once withPartition sets it, every later write from this
    // agent sends that partition.
    private Integer partitionId = null;

    private static final ObjectMapper MAPPER = new ObjectMapper().
        registerModule(new JavaTimeModule()).
        configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    KafkaApplication kafkaApplication;

    // Set and cleared through KafkaApplicationSupport. Read only when a ReadQuery has no consumer
    // group of its own.
    protected String defaultConsumerGroupId;

    public KafkaAgentSupport(KafkaApplication kafkaApplication, Map<String, Object> capabilities, String farmUrl)
    {
        super(kafkaApplication.getLogger(), kafkaApplication.getConfig(), capabilities, farmUrl);

        this.kafkaApplication = kafkaApplication;

    }

    @Override
    protected Map<String, CommandInfo> getAdditionalCommands()
    {
        return ADDITIONAL_COMMANDS;
    }

    // Same tree round trip as a plain conversion. It also stores the raw Response and the
    // application on the result, which is what the print and assert helpers of the response types
    // use.
    private <T extends KafkaResponse> T parseResponse(Response response, Class<T> clazz)
    {

        if(response == null)
        {
            throw new IllegalStateException("Failed to get a valid response from the remote driver");
        }

        try
        {
            T parsedResponse = MAPPER.treeToValue(
                MAPPER.valueToTree(response.getValue()),
                clazz
            );

            if(parsedResponse == null) {
                parsedResponse = clazz.getConstructor().newInstance();
            }

            parsedResponse.setFullResponse(response);
            parsedResponse.kafkaApplication = kafkaApplication;

            return parsedResponse;
        }
        catch(JsonProcessingException | NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e)
        {
            throw new IllegalStateException(e);
        }

    }

    @Override
    public KafkaListResponse listTopics()
    {

        // No parameters: the list endpoint is a GET.
        Response response = driver.execute(
            LIST,
            null
        );
        return parseResponse(
            response,
            KafkaListResponse.class
        );

    }

    @Override
    public KafkaResponse createTopic(String topic)
    {

        Map<String, Object> map = new HashMap<>();
        map.put("topic", topic);
        Response response = driver.execute(
            CREATE,
            map
        );
        return parseResponse(
            response,
            KafkaResponse.class
        );

    }

    @Override
    public ReadQuery queryTopic(String topic)
    {
        // Delegates back to the application, which builds the ReadQuery bound to itself.
        return kafkaApplication.queryTopic(topic);
    }

    @Override
    public KafkaApplication withPartition(int partitionId)
    {
        // Stored on the agent rather than returned on a new object, so the setting outlives this
        // call chain.
        this.partitionId = partitionId;
        return kafkaApplication;
    }

    @Override
    public KafkaWriteResponse writeMessage(String topic, String message)
    {
        return write(
            topic,
            null,
            message
        );
    }

    @Override
    public KafkaWriteResponse writeMessage(String topic, String key, String message)
    {
        return write(
            topic,
            key,
            message
        );
    }

    // Only fields set on the query are sent, so the server applies its own defaults for the rest.
    // The query's consumer group wins over the default: with a default "g1", a query naming "g2"
    // sends "g2", and a query naming none sends "g1".
    public KafkaReadResponse read(ReadQuery readQuery)
    {

        Map<String, Object> map = new HashMap<>();
        map.put("topic", readQuery.topic);
        if(readQuery.partitionId != null)
        {
            map.put("partition", readQuery.partitionId);
        }
        if(readQuery.offset != null)
        {
            map.put("offset", readQuery.offset);
        }
        if(readQuery.consumerGroupId != null)
        {
            map.put("consumerGroupId", readQuery.consumerGroupId);
        }
        else if(defaultConsumerGroupId != null)
        {
            map.put("consumerGroupId", defaultConsumerGroupId);
        }
        if(readQuery.maxCount != null)
        {
            map.put("maxCount", readQuery.maxCount);
        }
        if(readQuery.tailOffsets != null)
        {
            map.put("tailOffsets", readQuery.tailOffsets);
        }
        if(readQuery.dateStart != null)
        {
            map.put("dateStart", readQuery.dateStart);
        }
        if(readQuery.dateEnd != null)
        {
            map.put("dateEnd", readQuery.dateEnd);
        }
        Response response = driver.execute(
            READ,
            map
        );
        return parseResponse(
            response,
            KafkaReadResponse.class
        );

    }

    public KafkaWriteResponse write(String topic, String key, String message)
    {

        Map<String, Object> map = new HashMap<>();
        map.put("topic", topic);
        // Sent under the key "partitionId", while read sends its partition under "partition".
        if(partitionId != null)
        {
            map.put("partitionId", partitionId);
        }
        if(key != null)
        {
            map.put("key", key);
        }
        // The message is always put, even when null, unlike the optional key above.
        map.put("message", message);
        Response response = driver.execute(
            WRITE,
            map
        );
        return parseResponse(
            response,
            KafkaWriteResponse.class
        );

    }

}
