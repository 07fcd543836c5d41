/*
 * Sends and reads real records through PRODUCER and CONSUMER handlers on the plain 9092 listener.
 * The helpers build handlers with Broker.handler and acquire their connection at once. The consume
 * helper subscribes for a topic with no partition and assigns otherwise. Every test uses a fresh
 * topic, and group ids built from it, so no committed group offsets carry over between tests.
 */
package oracle.cloud.connector.kafka.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import oracle.cloud.adapter.kafka.common.util.ConnectionType;
import oracle.cloud.adapter.kafka.common.util.KafkaAdapterConstants;
import oracle.cloud.adapter.kafka.common.util.MessageType;
import oracle.cloud.connector.kafka.common.consume.AssignmentStrategy;
import oracle.tip.tools.adapters.cloud.kafka.common.model.Filter;
import oracle.tip.tools.adapters.cloud.kafka.common.model.Message;
import oracle.tip.tools.adapters.cloud.kafka.common.model.Topic;

import org.apache.kafka.clients.consumer.OffsetOutOfRangeException;
import org.apache.kafka.common.errors.RecordTooLargeException;
import org.junit.Test;

/** Runtime calls of the PRODUCER and CONSUMER handlers. */
public class KafkaRuntimeTest {

    private static final Map<String, String> NONE = Broker.conn("NONE", 9092);
    /**
     * The strategy at index 1, used wherever a new group must read from the start of the topic.
     */
    private static final String EARLIEST = KafkaAdapterConstants.CONSUME_STRATEGIES[1];

    private static KafkaConnectionHandler producer(MessageType type) throws Exception {
        KafkaConnectionHandler handler = Broker.handler(ConnectionType.PRODUCER, type, "Produce", NONE);
        handler.acquireConnection();
        return handler;
    }

    /**
     * Key and value are both the given text. Each call opens and releases its own producer.
     */
    private static void publish(String topic, String... values) throws Exception {
        List<Message<String, String>> messages = new ArrayList<>();
        for (String value : values)
            messages.add(new Message<>(value, value));
        KafkaConnectionHandler producer = producer(MessageType.STRING);
        producer.produceMessages(topic, messages);
        producer.releaseConnection();
    }

    private static <K, V> List<Message<K, V>> consume(KafkaConnectionHandler consumer, Topic topic, Integer max)
        throws Exception {
        // With no cap the poll gets 3 seconds, which is what an empty read costs; with a cap it
        // gets 10 seconds.
        return consumer.consumeMessages(List.of(topic), new Filter(null == max ? 3000 : 10000, max),
                                        null == topic.getPartition() ? AssignmentStrategy.SUBSCRIBE : AssignmentStrategy.ASSIGN);
    }

    private static List<String> values(List<Message<String, String>> messages) {
        List<String> values = new ArrayList<>();
        for (Message<String, String> message : messages)
            values.add(message.getValue());
        return values;
    }

    /**
     * Operation properties such as GroupId, ConsumeStrategy and MaxRecords come as name, value
     * pairs.
     */
    private static KafkaConnectionHandler consumer(MessageType type, String operation, String... properties) throws Exception {
        KafkaConnectionHandler handler = Broker.handler(ConnectionType.CONSUMER, type, operation, NONE, properties);
        handler.acquireConnection();
        return handler;
    }

    @Test
    public void publishedMessagesKeepTheirKeyPartitionAndHeaders() throws Exception {
        String topic = Broker.topic(2);
        Message<String, String> message = new Message<>("key", "value");
        // Partition 1 of 2 is set explicitly, so reading 1 back shows the producer kept it.
        message.setPartition(1);
        message.setHeaders(Map.of("source", "test"));
        KafkaConnectionHandler producer = producer(MessageType.STRING);
        producer.produceMessages(topic, List.of(message));
        producer.releaseConnection();

        // GroupId is the topic name, unique to this run, and EARLIEST lets this new group see the
        // record already sent.
        List<Message<String, String>> read =
            consume(consumer(MessageType.STRING, "Consume", "GroupId", topic, "ConsumeStrategy", EARLIEST), new Topic(topic, null, null), 1);
        assertEquals(1, read.size());
        assertEquals("key", read.get(0).getKey());
        assertEquals(Integer.valueOf(1), read.get(0).getPartition());
        assertEquals(Map.of("source", "test"), read.get(0).getHeaders());
    }

    @Test
    public void bytesArePublishedAndConsumed() throws Exception {
        String topic = Broker.topic(1);
        KafkaConnectionHandler producer = producer(MessageType.BYTE);
        // BYTE handlers take byte arrays for both key and value.
        producer.produceMessages(topic, List.of(new Message<>(new byte[] { 1 }, new byte[] { 2, 3 })));
        producer.releaseConnection();

        List<Message<byte[], byte[]>> read = consume(consumer(MessageType.BYTE, "ConsumeByOffset"), new Topic(topic, 0, 0L), 1);
        assertArrayEquals(new byte[] { 2, 3 }, read.get(0).getValue());
    }

    @Test
    public void aMessageLargerThanMaxRequestSizeIsRefused() throws Exception {
        KafkaConnectionHandler producer = producer(MessageType.STRING);
        // 2 << 20 is 2,097,152 one-byte characters, above max.request.size. The refusal arrives as
        // an ExecutionException wrapping RecordTooLargeException.
        ExecutionException e = assertThrows(ExecutionException.class,
            () -> producer.produceMessages(Broker.topic(1), List.of(new Message<>("k", "x".repeat(2 << 20)))));
        assertTrue(e.getCause() instanceof RecordTooLargeException);
    }

    @Test
    public void abortedTransactionsAreNotRead() throws Exception {
        String topic = Broker.topic(1);
        KafkaConnectionHandler producer = Broker.handler(ConnectionType.PRODUCER, MessageType.STRING, "Produce", NONE);
        // A transactional.id given at acquire makes the connection transactional; the topic name
        // keeps the id unique.
        producer.acquireConnection(Map.of("transactional.id", topic));
        producer.initializeTransaction();
        producer.produceMessages(topic, List.of(new Message<>("k", "aborted")));
        // The aborted record is still sent, so the read below shows it is skipped, not merely
        // absent.
        producer.abortTransaction();
        producer.releaseConnection();
        producer.acquireConnection(Map.of("transactional.id", topic));
        producer.initializeTransaction();
        producer.produceMessages(topic, List.of(new Message<>("k", "committed")));
        producer.commitTransaction();
        // A second transaction on the same connection
        producer.initializeTransaction();
        producer.produceMessages(topic, List.of(new Message<>("k", "again")));
        producer.commitTransaction();
        producer.releaseConnection();

        // Read as a new group from the start with a cap of 2. Only the two committed values come
        // back, in order.
        List<Message<String, String>> read =
            consume(consumer(MessageType.STRING, "Consume", "GroupId", topic, "ConsumeStrategy", EARLIEST), new Topic(topic, null, null), 2);
        assertEquals(List.of("committed", "again"), values(read));
    }

    @Test
    public void consumeStrategyDecidesWhereANewGroupStarts() throws Exception {
        String topic = Broker.topic(1);
        publish(topic, "old");
        // With no ConsumeStrategy a new group starts at the end. The record published earlier is
        // not seen, and the uncapped 3 second poll returns an empty list.
        KafkaConnectionHandler latest = consumer(MessageType.STRING, "Consume", "GroupId", "latest-" + topic);
        assertEquals(List.of(), consume(latest, new Topic(topic, null, null), null));
        publish(topic, "new");
        // The same handler, still subscribed, gets only what was published after it first polled.
        assertEquals(List.of("new"), values(consume(latest, new Topic(topic, null, null), 1)));

        // A fresh group with EARLIEST reads both records in order; Receive behaves like Consume
        // here.
        KafkaConnectionHandler earliest = consumer(MessageType.STRING, "Receive", "GroupId", "earliest-" + topic, "ConsumeStrategy", EARLIEST);
        assertEquals(List.of("old", "new"), values(consume(earliest, new Topic(topic, null, null), 2)));
    }

    @Test
    public void consumeByOffsetStartsAtTheOffset() throws Exception {
        String topic = Broker.topic(1);
        publish(topic, "a", "b", "c");
        // Assigning at partition 0, offset 1 skips a, and the message read carries the offset it
        // came from, 1 for b.
        List<Message<String, String>> read = consume(consumer(MessageType.STRING, "ConsumeByOffset"), new Topic(topic, 0, 1L), 2);
        assertEquals(List.of("b", "c"), values(read));
        assertEquals(Long.valueOf(1), read.get(0).getOffset());
        // The page's MaxRecords is the consumer's max.poll.records: one poll reads one record.
        read = consume(consumer(MessageType.STRING, "ConsumeByOffset", "MaxRecords", "1"), new Topic(topic, 0, 0L), 1);
        assertEquals(List.of("a"), values(read));
        // An offset past the end is an error, not a jump to another position.
        assertThrows(OffsetOutOfRangeException.class,
            () -> consume(consumer(MessageType.STRING, "ConsumeByOffset"), new Topic(topic, 0, 10L), 1));
    }

    @Test
    public void commitSyncMovesTheGroupOn() throws Exception {
        String topic = Broker.topic(1);
        publish(topic, "a", "b");
        KafkaConnectionHandler consumer = consumer(MessageType.STRING, "Consume", "GroupId", topic, "ConsumeStrategy", EARLIEST);
        assertEquals(2, consume(consumer, new Topic(topic, null, null), 2).size());
        // commitSync stores the group's position after a and b, so after reconnecting the group
        // resumes at c.
        consumer.commitSync();
        consumer.releaseConnection();
        publish(topic, "c");
        // The handler reconnects with its own operation properties, so it rejoins the same group.
        consumer.acquireConnection();
        assertEquals(List.of("c"), values(consume(consumer, new Topic(topic, null, null), 1)));
    }

    @Test
    public void eachThreadHasItsOwnConnection() throws Exception {
        String topic = Broker.topic(1);
        KafkaConnectionHandler producer = producer(MessageType.STRING);
        List<Message<String, String>> one = List.of(new Message<>("k", "v"));
        // Another thread has no connection until it acquires one, and releasing it leaves this thread's open.
        assertThrows(ExecutionException.class, () -> CompletableFuture.runAsync(() -> {
            // Wrapped because the lambda cannot throw checked exceptions; the failure reaches get
            // as an ExecutionException.
            try {
                producer.produceMessages(topic, one);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }).get());
        CompletableFuture.runAsync(() -> {
            producer.acquireConnection();
            producer.releaseConnection();
        }).get();
        producer.produceMessages(topic, one);
        producer.releaseConnection();
        // After release this thread has no connection, and producing throws NullPointerException
        // instead of reconnecting.
        assertThrows(NullPointerException.class, () -> producer.produceMessages(topic, one));
    }
}
