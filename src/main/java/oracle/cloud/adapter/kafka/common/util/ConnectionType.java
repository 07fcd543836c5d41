/*
 * Selects which Kafka client KafkaConnection.initialize builds.
 */
package oracle.cloud.adapter.kafka.common.util;

/**
 * The Kafka client a connection is built for: AdminClient at design time, producer or consumer at runtime.
 */
public enum ConnectionType {
    ADMIN, PRODUCER, CONSUMER
}
