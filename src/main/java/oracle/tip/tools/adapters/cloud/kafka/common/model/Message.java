/*
 * Carries one record between callers and the connection handler. Key and value are fixed at
 * construction, while partition, offset and headers can be set later and start null. In these
 * tests a producer sets partition and headers before sending, and every message read back has its
 * partition, offset and headers filled in.
 */
package oracle.tip.tools.adapters.cloud.kafka.common.model;

import java.util.Map;

/**
 * A Kafka record: its key, value and headers, the partition it goes to or came from (null lets
 * Kafka choose), and the offset it was read at.
 */
public class Message<K, V> {

    private final K key;
    private final V value;
    private Integer partition;
    private Long offset;
    private Map<String, String> headers;

    public Message(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }

    public Integer getPartition() {
        return partition;
    }

    public void setPartition(Integer partition) {
        this.partition = partition;
    }

    public Long getOffset() {
        return offset;
    }

    public void setOffset(Long offset) {
        this.offset = offset;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }
}
