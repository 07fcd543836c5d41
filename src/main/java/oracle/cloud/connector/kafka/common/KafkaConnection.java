/*
 * Builds one Kafka client from a shared config map, chosen by the connection type. initialize must
 * run before the getters return anything. For ADMIN only the AdminClient is set. For PRODUCER or
 * CONSUMER only the messaging client is set, wrapping just one of the two clients. close shuts
 * down whichever client exists, so it is harmless before initialize.
 */
package oracle.cloud.connector.kafka.common;

import java.time.Duration;
import java.util.Map;

import oracle.cloud.adapter.kafka.common.util.ConnectionType;
import oracle.cloud.adapter.kafka.common.util.MessageType;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;

/**
 * One Kafka client built from a config: an AdminClient for ADMIN, a messaging client over a
 * producer or a consumer for PRODUCER and CONSUMER. The config already holds the serializers of
 * the MessageType.
 */
public class KafkaConnection {

    private final ConnectionType connectionType;
    private final Map<String, Object> config;

    private AdminClient adminClient;
    private KafkaMessagingClient messagingClient;

    public KafkaConnection(ConnectionType connectionType, MessageType messageType, Map<String, Object> config) {
        this.connectionType = connectionType;
        this.config = config;
    }

    public void initialize() {
        switch (connectionType) {
        case ADMIN:
            adminClient = AdminClient.create(config);
            break;
        case PRODUCER:
            // The producer-only client leaves its consumer null, so only its publish and
            // transaction calls apply.
            messagingClient = new KafkaMessagingClient(new KafkaProducer<Object, Object>(config), null);
            break;
        case CONSUMER:
            // The consumer-only client leaves its producer null, so only consume applies.
            messagingClient = new KafkaMessagingClient(null, new KafkaConsumer<Object, Object>(config));
            break;
        default:
            break;
        }
    }

    public void close() {
        // The admin client drops its pending calls, which the handler has already given up on;
        // otherwise closing after a timeout would wait for their own, longer deadline.
        if (null != adminClient)
            adminClient.close(Duration.ZERO);
        if (null != messagingClient)
            messagingClient.close();
    }

    public AdminClient getAdminClient() {
        return adminClient;
    }

    public KafkaMessagingClient getMessagingClient() {
        return messagingClient;
    }
}
