package farm;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the Kafka cluster the farm's kafka/{list,create,read,write} commands reach: one
 * in-memory broker shared by all sessions. A topic has {@link #PARTITIONS} partitions; a message
 * gets the next offset of its partition and the write time as timestamp. A write goes to
 * partitionId when given, else to its key's hash partition, else round-robin.
 * <p>
 * A read goes over the topic's partitions (only {@code partition} when given) in order and starts
 * each one at {@code offset}; else at the later of the last {@code tailOffsets} messages and the
 * first message at or after {@code dateStart}; else at the committed offset of
 * {@code consumerGroupId}; else at 0. It stops a partition at the first message at or after
 * {@code dateEnd} and the whole read after {@code maxCount} messages. A read with a consumer
 * group commits the offset after the last message it returned from each partition.
 */
class KafkaCommands {

    static final int PARTITIONS = 3;

    private static final Map<String, Topic> TOPICS = new TreeMap<>();
    /** Committed offsets per partition, by consumer group and topic ("group/topic"). */
    private static final Map<String, long[]> COMMITTED = new HashMap<>();

    private static final class Topic {
        final List<List<Map<String, Object>>> partitions = new ArrayList<>();
        int next;

        Topic() {
            for (int i = 0; i < PARTITIONS; i++) partitions.add(new ArrayList<>());
        }
    }

    static void register() {
        Farm.command("GET", "kafka/list", (session, params) -> list());
        Farm.command("POST", "kafka/create", (session, params) -> create(Farm.text(params, "topic")));
        Farm.command("POST", "kafka/write", (session, params) -> write(params));
        Farm.command("POST", "kafka/read", (session, params) -> read(params));
    }

    private static synchronized Map<String, Object> list() {
        return Map.of("topics", new ArrayList<>(TOPICS.keySet()));
    }

    private static synchronized Map<String, Object> create(String name) {
        if (TOPICS.containsKey(name)) throw new Farm.FarmError("Topic '" + name + "' already exists.");
        TOPICS.put(name, new Topic());
        return Map.of("topic", name, "partitions", PARTITIONS);
    }

    private static synchronized Map<String, Object> write(Map<String, Object> params) {
        Topic topic = topic(Farm.text(params, "topic"));
        String key = (String) params.get("key");
        String value = (String) params.get("message");
        int partition = params.get("partitionId") != null ? partition(params.get("partitionId"))
                : key != null ? Math.floorMod(key.hashCode(), PARTITIONS) : topic.next++ % PARTITIONS;
        List<Map<String, Object>> log = topic.partitions.get(partition);
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("partition", partition);
        message.put("offset", (long) log.size());
        message.put("timestamp", System.currentTimeMillis());
        message.put("key", key);
        message.put("value", value);
        log.add(message);
        Map<String, Object> reply = new LinkedHashMap<>(message);
        reply.remove("key");
        reply.remove("value");
        reply.put("serializedKeySize", key == null ? -1 : key.getBytes(StandardCharsets.UTF_8).length);
        reply.put("serializedValueSize", value == null ? -1 : value.getBytes(StandardCharsets.UTF_8).length);
        return reply;
    }

    private static synchronized Map<String, Object> read(Map<String, Object> params) {
        String name = Farm.text(params, "topic");
        Topic topic = topic(name);
        String group = (String) params.get("consumerGroupId");
        long[] committed = group == null ? null : COMMITTED.computeIfAbsent(group + "/" + name, k -> new long[PARTITIONS]);
        Integer only = params.get("partition") == null ? null : partition(params.get("partition"));
        Long offset = number(params, "offset");
        Long tail = number(params, "tailOffsets");
        Long dateStart = number(params, "dateStart");
        Long dateEnd = number(params, "dateEnd");
        Long maxCount = number(params, "maxCount");
        List<Map<String, Object>> messages = new ArrayList<>();
        for (int p = 0; p < PARTITIONS; p++) {
            if (only != null && only != p) continue;
            List<Map<String, Object>> log = topic.partitions.get(p);
            long from;
            if (offset != null) {
                from = offset;
            } else if (tail != null || dateStart != null) {
                from = tail == null ? 0 : Math.max(0, log.size() - tail);
                while (dateStart != null && from < log.size() && (long) log.get((int) from).get("timestamp") < dateStart) from++;
            } else {
                from = committed == null ? 0 : committed[p];
            }
            for (long o = from; o < log.size(); o++) {
                if (maxCount != null && messages.size() >= maxCount) break;
                Map<String, Object> message = log.get((int) o);
                if (dateEnd != null && (long) message.get("timestamp") >= dateEnd) break;
                messages.add(message);
                if (committed != null) committed[p] = o + 1;
            }
        }
        return Map.of("messages", messages);
    }

    private static Topic topic(String name) {
        Topic topic = TOPICS.get(name);
        if (topic == null) throw new Farm.FarmError("Unknown topic '" + name + "'.");
        return topic;
    }

    private static int partition(Object value) {
        int partition = ((Number) value).intValue();
        if (partition < 0 || partition >= PARTITIONS) throw new Farm.FarmError(400, "invalid argument", "No partition " + partition);
        return partition;
    }

    private static Long number(Map<String, Object> params, String key) {
        Object value = params.get(key);
        return value == null ? null : ((Number) value).longValue();
    }
}
