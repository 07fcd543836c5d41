/*
 * Builds what the tests need to reach the broker started by bin/broker. That covers connection
 * maps whose extra properties come as name, value pairs; keystore files from target/broker read as
 * Base64 text; handlers made through KafkaAdapterHost; and topics with random names, so tests
 * never see each other's records.
 */
package oracle.cloud.connector.kafka.common;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import example.KafkaAdapterHost;
import oracle.cloud.adapter.kafka.common.util.ConnectionType;
import oracle.cloud.adapter.kafka.common.util.MessageType;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.NewTopic;

/** The broker that bin/broker started: connection properties for its listeners, and new topics. */
public class Broker {

    public static Map<String, String> conn(String policy, int port, String... properties) {
        // Copied into a HashMap because Map.of gives an immutable map and callers add to it
        // afterwards, as the mutual TLS test does.
        Map<String, String> conn = new HashMap<>(Map.of("connectionUrl", "127.0.0.1:" + port, "securityPolicy", policy));
        // Properties are read two at a time, so an odd count throws ArrayIndexOutOfBoundsException
        // on the last name.
        for (int i = 0; i < properties.length; i += 2)
            conn.put(properties[i], properties[i + 1]);
        return conn;
    }

    public static String store(String name) throws Exception {
        return Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get("target/broker", name)));
    }

    /**
     * The operation properties also come as name, value pairs and become the handler's own map.
     */
    public static KafkaConnectionHandler handler(ConnectionType type, MessageType messageType, String operation,
            Map<String, String> conn, String... operationProperties) throws Exception {
        Map<String, String> properties = new HashMap<>();
        for (int i = 0; i < operationProperties.length; i += 2)
            properties.put(operationProperties[i], operationProperties[i + 1]);
        return KafkaAdapterHost.handler(type, messageType, operation, conn, properties);
    }

    public static KafkaConnectionHandler admin(Map<String, String> conn) throws Exception {
        return handler(ConnectionType.ADMIN, null, null, conn);
    }

    /** A new topic of that many partitions, with retention.ms 123456. */
    public static String topic(int partitions) throws Exception {
        String name = "t-" + UUID.randomUUID();
        // Topics are always created through the plain 9092 listener, whichever listener the test
        // then uses. Calling get waits until the topic exists before its name is returned.
        try (AdminClient admin = AdminClient.create(Map.of("bootstrap.servers", "127.0.0.1:9092"))) {
            admin.createTopics(List.of(new NewTopic(name, partitions, (short)1).configs(Map.of("retention.ms", "123456"))))
                 .all().get();
        }
        return name;
    }
}
