/*
 * Wraps exactly one Kafka producer or one consumer, the other being null, as KafkaConnection
 * builds it. publish hands every record to the producer first and then waits on all of them
 * against one shared deadline. consume either subscribes the group or assigns and seeks
 * partitions, then polls until a time or record limit is reached. The only state apart from the
 * clients is the transactionsInitialized flag. It is set after the producer's initTransactions
 * returns, so repeated calls register the transactional.id just once.
 */
package oracle.cloud.connector.kafka.common;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import oracle.cloud.connector.kafka.common.consume.AssignmentStrategy;
import oracle.tip.tools.adapters.cloud.kafka.common.model.Filter;
import oracle.tip.tools.adapters.cloud.kafka.common.model.Message;
import oracle.tip.tools.adapters.cloud.kafka.common.model.Topic;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.header.Header;

/**
 * Publishes Messages through a producer, or consumes them through a consumer.
 */
public class KafkaMessagingClient {

    private final KafkaProducer<Object, Object> producer;
    private final KafkaConsumer<Object, Object> consumer;
    private boolean transactionsInitialized;

    KafkaMessagingClient(KafkaProducer<Object, Object> producer, KafkaConsumer<Object, Object> consumer) {
        this.producer = producer;
        this.consumer = consumer;
    }

    public KafkaProducer<Object, Object> getProducer() {
        return producer;
    }

    public KafkaConsumer<Object, Object> getConsumer() {
        return consumer;
    }

    /** Registers the producer's transactional.id, on the first call only. */
    public void initTransactions() {
        if (!transactionsInitialized)
            producer.initTransactions();
        // If producer.initTransactions throws, this line is not reached and the flag stays false,
        // so a later call tries again.
        transactionsInitialized = true;
    }

    /**
     * Sends each message with its key, partition and headers, then waits until the broker has
     * acknowledged all of them or the timeout has passed; a failed send throws its ExecutionException.
     */
    public <K, V> void publish(String topic, List<Message<K, V>> messages, Long timeoutMs) throws Exception {
        List<Future<RecordMetadata>> futures = new ArrayList<>();
        for (Message<K, V> message : messages) {
            ProducerRecord<Object, Object> record =
                new ProducerRecord<>(topic, message.getPartition(), message.getKey(), message.getValue());
            if (null != message.getHeaders())
                for (Map.Entry<String, String> header : message.getHeaders().entrySet())
                    record.headers().add(header.getKey(), header.getValue().getBytes(StandardCharsets.UTF_8));
            futures.add(producer.send(record));
        }
        // All records are sent before any wait, so their sends overlap. The single deadline bounds
        // the total wait. With a 1000 ms timeout, if the first ack takes 700 ms the rest share the
        // remaining 300 ms. After that each get waits 0 ms and throws TimeoutException unless its
        // record is already done.
        long deadline = System.currentTimeMillis() + timeoutMs;
        for (Future<RecordMetadata> future : futures)
            future.get(Math.max(0, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
    }

    /**
     * Subscribes the group to the topics, or assigns the topics' partitions and seeks to their
     * offsets, then polls until the filter's timeout has passed or its maximum of records is read.
     */
    @SuppressWarnings("unchecked")
    public <K, V> List<Message<K, V>> consume(List<Topic> topics, Filter filter, AssignmentStrategy strategy) {
        if (AssignmentStrategy.ASSIGN == strategy) {
            List<TopicPartition> partitions = new ArrayList<>();
            for (Topic topic : topics)
                partitions.add(new TopicPartition(topic.getName(), topic.getPartition()));
            consumer.assign(partitions);
            // Only topics with an offset are sought. The others start where the consumer would
            // start anyway.
            for (Topic topic : topics)
                if (null != topic.getOffset())
                    consumer.seek(new TopicPartition(topic.getName(), topic.getPartition()), topic.getOffset());
        } else {
            List<String> names = new ArrayList<>();
            for (Topic topic : topics)
                names.add(topic.getName());
            // With subscribe, partitions come from the group's rebalance during poll, so the first
            // polls may return nothing.
            consumer.subscribe(names);
        }

        List<Message<K, V>> messages = new ArrayList<>();
        long deadline = System.currentTimeMillis() + filter.getTimeoutMs();
        long remaining;
        // Each poll gets only the time left, so the call ends near the deadline. The record limit
        // is checked only between polls. With max 10 and a poll that returns 25, all 25 come back.
        // With max 0 nothing is polled.
        while ((remaining = deadline - System.currentTimeMillis()) > 0 &&
               (null == filter.getMaxRecords() || messages.size() < filter.getMaxRecords())) {
            for (ConsumerRecord<Object, Object> record : consumer.poll(Duration.ofMillis(remaining))) {
                Map<String, String> headers = new HashMap<>();
                for (Header header : record.headers())
                    headers.put(header.key(), new String(header.value(), StandardCharsets.UTF_8));
                // The cast is unchecked. The real key and value types come from the deserializers
                // in the config.
                Message<K, V> message = new Message<>((K)record.key(), (V)record.value());
                message.setPartition(record.partition());
                message.setOffset(record.offset());
                message.setHeaders(headers);
                messages.add(message);
            }
        }
        return messages;
    }

    /**
     * Package-private so that KafkaConnection.close is the way a caller ends the client.
     */
    void close() {
        if (null != producer)
            producer.close();
        if (null != consumer)
            consumer.close();
    }
}
