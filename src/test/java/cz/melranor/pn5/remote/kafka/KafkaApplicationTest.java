/*
 * Tests topic listing, keyed and partitioned writes, reads by offset, count and time, consumer
 * groups, and mapping of read messages, all through the farm. Before each test a fresh
 * KafkaApplicationSupport starts a session with a Core whose logger collects formatted lines into
 * logged; after each test the session closes. A random topic name keeps tests from seeing each
 * other's messages.
 */
package cz.melranor.pn5.remote.kafka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.melranor.pn5.core.LogLevel;
import cz.melranor.pn5.core.Logger;
import cz.melranor.pn5.core.spring.Core;
import cz.melranor.pn5.logging.LoggingUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.helpers.MessageFormatter;

class KafkaApplicationTest {

    /**
     * Each entry is a final formatted line, so tests can match printed output as plain text.
     */
    private final List<String> logged = new ArrayList<>();
    /**
     * A new name per test instance keeps earlier writes out of every read.
     */
    private final String topic = "orders-" + UUID.randomUUID();
    private KafkaApplicationSupport app;

    @BeforeEach
    void start() {
        Logger logger = new Logger() {
            @Override
            public void log(LogLevel level, String template, Object... args) {
                // slf4j's MessageFormatter fills the {} placeholders with the arguments.
                logged.add(MessageFormatter.arrayFormat(template, args).getMessage());
            }
        };
        // Overriding getLogger routes everything the app prints into logged.
        app = new KafkaApplicationSupport(new Core() {
            @Override
            public Logger getLogger() {
                return logger;
            }
        }, System.getProperty("webdriver.farm.url"), Map.of());
        app.startSession();
    }

    @AfterEach
    void close() {
        app.closeSession();
    }

    @Test
    void createdTopicIsListed() {
        app.listTopics().assertThatDoesNotContainTopicNamed(topic);
        app.createTopic(topic);
        // printTopics logs each topic as "topic: <name>".
        KafkaListResponse topics = app.listTopics().assertThatContainsTopicNamed(topic).printTopics();
        assertTrue(logged.contains("topic: " + topic));
        assertThrows(AssertionError.class, () -> topics.assertThatDoesNotContainTopicNamed(topic));
    }

    @Test
    void writesGoToTheKeysPartitionOrTheChosenOne() {
        app.createTopic(topic);
        KafkaWriteResponse first = app.writeMessage(topic, "k", "v1");
        KafkaWriteResponse second = app.writeMessage(topic, "k", "v2").printPostedMessageInfo();
        // The same key lands on the same partition at the next offset.
        assertEquals(first.partition, second.partition);
        assertEquals(first.offset + 1, second.offset);
        assertTrue(logged.get(0).contains("timestamp: " + LoggingUtils.formatDateTime(second.timestamp)), logged.get(0));
        app.writeMessage(topic, "no key");
        // The partition chosen once holds for every later write of the session.
        assertEquals(2, app.withPartition(2).writeMessage(topic, "v3").partition);
        assertEquals(2, app.writeMessage(topic, "k", "v4").partition);
        // The latest two on partition 2 are v3, written without a key, and v4 with key k.
        // Flattening value then key gives v3, null, v4, k; Arrays.asList is used because List.of
        // rejects null.
        KafkaReadResponse read = app.queryTopic(topic).onPartition(2).forLatestPerPartitionCount(2).getMessages();
        assertEquals(Arrays.asList("v3", null, "v4", "k"), read.messages.stream().flatMap(m -> Stream.of(m.value, m.key)).toList());
    }

    @Test
    void readsByPositionCountAndTime() throws InterruptedException {
        app.createTopic(topic);
        long old = app.withPartition(0).writeMessage(topic, "a0").timestamp;
        // Sleeping past one second makes a0 older than the one-second window used below.
        Thread.sleep(1100);
        app.writeMessage(topic, "a1");
        app.withPartition(1).writeMessage(topic, "b0");
        app.writeMessage(topic, "b1");
        // Offset 1 on partition 0 is a1.
        assertEquals(List.of("a1"), values(app.queryTopic(topic).onPartition(0).atOffset(1)));
        // The limit returns 3 of the 4 messages.
        assertEquals(3, values(app.queryTopic(topic).limitedToMaxMessageCountOf(3)).size());
        // One latest message per partition: a1 from 0 and b1 from 1.
        assertEquals(List.of("a1", "b1"), values(app.queryTopic(topic).forLatestPerPartitionCount(1)));
        // The window spans a0's own timestamp, taken from its write response, and ends before a1
        // was written.
        assertEquals(List.of("a0"), values(app.queryTopic(topic).forTimestampBetween(old - 1, old + 500)));
        assertEquals(List.of("a1", "b0", "b1"), values(app.queryTopic(topic).forYoungerThan(1)));
        // Combining an offset with a time filter is rejected.
        assertThrows(IllegalStateException.class, () -> app.queryTopic(topic).atOffset(1).forYoungerThan(1));
    }

    @Test
    void consumerGroupReadsOnlyWhatItHasNotRead() {
        app.createTopic(topic);
        app.writeMessage(topic, "m1");
        app.setDefaultConsumerGroupId("billing");
        // With a consumer group, a repeat read returns nothing, and a later read returns only the
        // new message. After the group is unset, reads return all messages again.
        assertEquals(List.of("m1"), values(app.queryTopic(topic)));
        assertEquals(List.of(), values(app.queryTopic(topic)));
        app.writeMessage(topic, "m2");
        assertEquals(List.of("m2"), values(app.queryTopic(topic)));
        app.unsetDefaultConsumerGroupId();
        assertEquals(List.of("m1", "m2"), values(app.queryTopic(topic)));
    }

    @Test
    void readResponseChecksAndMapsMessages() {
        app.createTopic(topic);
        app.writeMessage(topic, "{\"name\":\"apple\",\"count\":1}");
        app.writeMessage(topic, "{\"name\":\"pear\",\"count\":3}");
        app.writeMessage(topic, "Plain");
        KafkaReadResponse read = app.queryTopic(topic).getMessages()
            .assertThatContainsMessageValue("plain").assertThatMessageCountIsAtLeast(3).printMessages();
        assertTrue(logged.stream().anyMatch(line -> line.endsWith("value: Plain")));
        assertThrows(AssertionError.class, () -> read.assertThatMessageCountIsAtLeast(4));
        assertThrows(AssertionError.class, () -> read.assertThatContainsMessageValue("plum"));
        // Only the two JSON messages become items; the plain text does not.
        List<Item> items = read.messagesAsListOf(Item.class);
        assertEquals(List.of("apple", "pear"), items.stream().map(i -> i.name).sorted().toList());
        // The substring filter keeps the two JSON messages, and the count filter then keeps only
        // pear. unfilter restores all three.
        assertEquals(1, read.filterMessagesHavingSubstring("name").filterMessagesHaving(Item.class, i -> i.count > 1).messages.size());
        assertEquals(3, read.unfilter().messages.size());
    }

    /**
     * Values are sorted, so the order in which partitions are read does not matter.
     */
    private static List<String> values(ReadQuery query) {
        return query.getMessages().messages.stream().map(m -> m.value).sorted().toList();
    }

    /**
     * Public fields and the default constructor let JSON values map onto it.
     */
    public static class Item {
        public String name;
        public int count;
    }
}
