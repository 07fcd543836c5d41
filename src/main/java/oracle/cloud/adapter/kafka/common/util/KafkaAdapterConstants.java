/*
 * Holds the strategy values. Their order must match the label array in KafkaCloudText index by
 * index.
 */
package oracle.cloud.adapter.kafka.common.util;

public class KafkaAdapterConstants {

    /**
     * [0] reads what comes after the consumer joins, [1] reads from the earliest offset, [2] is the
     * earliest option offered when an endpoint is re-edited, [3] the same after its timestamp sample
     * was reset.
     */
    public static final String[] CONSUME_STRATEGIES =
        new String[] { "LATEST", "EARLIEST", "EARLIEST_KEEP_SAMPLE", "EARLIEST_RESET_SAMPLE" };
}
