/*
 * An immutable value handed to consumeMessages with the topics; both fields are fixed at
 * construction and come back unchanged from the getters.
 */
package oracle.tip.tools.adapters.cloud.kafka.common.model;

/**
 * How long a consume polls, and the most records it reads (null for no limit).
 */
public class Filter {

    private final long timeoutMs;
    private final Integer maxRecords;

    public Filter(long timeoutMs, Integer maxRecords) {
        this.timeoutMs = timeoutMs;
        this.maxRecords = maxRecords;
    }

    public long getTimeoutMs() {
        return timeoutMs;
    }

    public Integer getMaxRecords() {
        return maxRecords;
    }
}
