/*
 * Passed to each consume call. ASSIGN also seeks each Topic that carries an offset.
 */
package oracle.cloud.connector.kafka.common.consume;

/**
 * How a consumer gets its partitions: the group subscribes to the topics, or the consumer is
 * assigned the partition each Topic names.
 */
public enum AssignmentStrategy {
    SUBSCRIBE, ASSIGN
}
