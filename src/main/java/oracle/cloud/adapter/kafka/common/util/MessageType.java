/*
 * Selects string or byte[] keys and values for a connection.
 */
package oracle.cloud.adapter.kafka.common.util;

/**
 * How keys and values are (de)serialized: as strings or as raw bytes.
 */
public enum MessageType {
    STRING, BYTE
}
