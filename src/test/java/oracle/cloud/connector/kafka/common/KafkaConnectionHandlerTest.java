/*
 * Checks the design-time calls of an ADMIN handler against each listener of the local broker:
 * plain on 9092, SASL PLAIN on 9093, TLS on 9094, mutual TLS on 9095 and SASL PLAIN over TLS on
 * 9096. Every handler is built through Broker.admin from a connection map, so only the policy,
 * port and credential properties change between tests. The last test produces and consumes with
 * runtime handlers to show where their credentials come from.
 */
package oracle.cloud.connector.kafka.common;

import static oracle.cloud.connector.kafka.common.Broker.admin;
import static oracle.cloud.connector.kafka.common.Broker.conn;
import static oracle.cloud.connector.kafka.common.Broker.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import oracle.cloud.adapter.kafka.common.util.ConnectionType;
import oracle.cloud.adapter.kafka.common.util.MessageType;
import oracle.cloud.connector.kafka.common.consume.AssignmentStrategy;
import oracle.tip.adapter.fw.security.CredentialStoreFrameworkWrapperImpl;
import oracle.tip.tools.adapters.cloud.kafka.common.model.Filter;
import oracle.tip.tools.adapters.cloud.kafka.common.model.Message;
import oracle.tip.tools.adapters.cloud.kafka.common.model.Topic;

import org.apache.kafka.common.errors.SaslAuthenticationException;
import org.apache.kafka.common.errors.SslAuthenticationException;
import org.junit.Test;

/** Design-time calls of the ADMIN handler, under each security policy. */
public class KafkaConnectionHandlerTest {

    private static final Map<String, String> NONE = conn("NONE", 9092);

    @Test
    public void testConnection() throws Exception {
        assertTrue(admin(NONE).testConnection());
    }

    @Test
    public void fetchTopics() throws Exception {
        String topic = Broker.topic(1);
        assertTrue(admin(NONE).fetchTopics().contains(topic));
    }

    @Test
    public void fetchPartitions() throws Exception {
        // Partition numbers come back in order, 0 to 2 for a three-partition topic.
        assertEquals(List.of(0, 1, 2), admin(NONE).fetchPartitions(Broker.topic(3)));
    }

    @Test
    public void fetchConfigurations() throws Exception {
        // Broker.topic sets retention.ms to 123456, so reading that key back shows the topic's own
        // configuration is fetched.
        assertEquals("123456", admin(NONE).fetchConfigurations(Broker.topic(1)).get("retention.ms"));
    }

    @Test
    public void saslPlain() throws Exception {
        assertTrue(admin(conn("SASLPLAIN", 9093, "username", "alice", "password", "alice-secret")).testConnection());
    }

    @Test
    public void saslPlainRefusesAWrongPassword() {
        // A refused login does not come back as a false result. It surfaces as an
        // ExecutionException from the admin future, with the Kafka authentication error as its
        // cause.
        ExecutionException e = assertThrows(ExecutionException.class,
            () -> admin(conn("SASLPLAIN", 9093, "username", "alice", "password", "wrong")).testConnection());
        assertTrue(e.getCause() instanceof SaslAuthenticationException);
    }

    @Test
    public void tls() throws Exception {
        String topic = Broker.topic(1);
        // TLS material is passed as the Base64 content of the file plus its password, not as a
        // file path.
        assertTrue(admin(conn("TLS", 9094, "TRUSTSTOREcontent", store("client-truststore.p12"),
                              "TRUSTSTOREPASSWORD", "changeit")).fetchTopics().contains(topic));
    }

    @Test
    public void mutualTlsNeedsTheClientCertificate() throws Exception {
        Map<String, String> conn = conn("MUTUAL_TLS", 9095, "TRUSTSTOREcontent", store("client-truststore.p12"),
                                        "TRUSTSTOREPASSWORD", "changeit");
        // Without KEYSTOREcontent the broker rejects the handshake. The same mutable map connects
        // once the client keystore and its passwords are added.
        ExecutionException e = assertThrows(ExecutionException.class, () -> admin(conn).testConnection());
        assertTrue(e.getCause() instanceof SslAuthenticationException);

        conn.putAll(Map.of("KEYSTOREcontent", store("client-keystore.p12"), "KEYSTOREPASSWORD", "changeit",
                           "KEYPASSWORD", "changeit"));
        assertTrue(admin(conn).testConnection());
    }

    @Test
    public void saslPlainOverTls() throws Exception {
        // Both policy names must reach the 9096 listener with the same credentials and truststore.
        for (String policy : List.of("SASLPLAIN_OVER_SSL", "SASLPLAIN_OVER_SSL_OSS"))
            assertTrue(admin(conn(policy, 9096, "username", "alice", "password", "alice-secret", "TRUSTSTOREcontent",
                                  store("client-truststore.p12"), "TRUSTSTOREPASSWORD", "changeit")).testConnection());
    }

    @Test
    public void runtimeCredentialsComeFromTheCredentialStore() throws Exception {
        // The credentials are stored under map kafka and key alice, the names that csfMap and
        // csfkey in the connection point to.
        CredentialStoreFrameworkWrapperImpl.storeCSFCredentials("kafka", "alice",
            Map.of("username", "alice", "password", "alice-secret"));
        // The connection's own username and password are design-time only.
        Map<String, String> conn = conn("SASLPLAIN", 9093, "csfMap", "kafka", "csfkey", "alice",
                                        "username", "nobody", "password", "wrong");
        String topic = Broker.topic(1);
        // Producing and consuming only work if the stored password is used, because the
        // connection's inline password is wrong.
        KafkaConnectionHandler producer = Broker.handler(ConnectionType.PRODUCER, MessageType.STRING, "Produce", conn);
        producer.acquireConnection();
        producer.produceMessages(topic, List.of(new Message<>("k", "v")));
        producer.releaseConnection();

        KafkaConnectionHandler consumer = Broker.handler(ConnectionType.CONSUMER, MessageType.STRING, "ConsumeByOffset", conn);
        consumer.acquireConnection();
        // Assign mode at partition 0, offset 0, reading at most one record within ten seconds, so
        // the one produced message comes back.
        List<Message<String, String>> messages = consumer.consumeMessages(List.of(new Topic(topic, 0, 0L)),
            new Filter(10000, 1), AssignmentStrategy.ASSIGN);
        consumer.releaseConnection();
        assertEquals("v", messages.get(0).getValue());
    }
}
