/*
 * An immutable consume source. The test helpers subscribe through a group when the partition is
 * null, and assign that partition directly when one is set, starting at the offset.
 */
package oracle.tip.tools.adapters.cloud.kafka.common.model;

/**
 * A topic to consume; for an assigned consumer also its partition and, optionally, the offset to
 * start at.
 */
public class Topic {

    private final String name;
    private final Integer partition;
    private final Long offset;

    public Topic(String name, Integer partition, Long offset) {
        this.name = name;
        this.partition = partition;
        this.offset = offset;
    }

    public String getName() {
        return name;
    }

    public Integer getPartition() {
        return partition;
    }

    public Long getOffset() {
        return offset;
    }
}
