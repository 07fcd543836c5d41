/*
 * Kafka creates this factory and calls configure with the client config before asking for any
 * engine. configure turns the in-memory key and trust store bytes into a TLS SSLContext. Key
 * managers are built only when a key store is given. A null trust store makes TrustManagerFactory
 * fall back to the JDK's default trust. Every engine comes from that one context. shouldBeRebuilt
 * always returns false and no setting is reconfigurable, so Kafka keeps the first context for the
 * factory's lifetime.
 */
package oracle.cloud.connector.kafka.common.ssl;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.config.types.Password;
import org.apache.kafka.common.security.auth.SslEngineFactory;

/**
 * Kafka's SslEngineFactory over key and trust stores held in memory: ssl.keystore.content and
 * ssl.truststore.content as bytes, with ssl.keystore.password, ssl.truststore.password and
 * ssl.key.password. Without a trust store the JDK's default trust applies.
 */
public class CustomSslEngineFactory implements SslEngineFactory {

    private KeyStore keyStore;
    private KeyStore trustStore;
    private SSLContext sslContext;

    @Override
    public void configure(Map<String, ?> configs) {
        try {
            // Kafka may pass a password as its Password type or as a String. Any other type fails
            // the cast and is wrapped below.
            String keyStorePassword = password(configs.get("ssl.keystore.password"));
            String keyPassword = password(configs.get("ssl.key.password"));
            keyStore = load((byte[])configs.get("ssl.keystore.content"), keyStorePassword);
            trustStore = load((byte[])configs.get("ssl.truststore.content"),
                              password(configs.get("ssl.truststore.password")));

            KeyManagerFactory kmf = null;
            if (null != keyStore) {
                kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                // The key password falls back to the key store password. If both are null, the key
                // managers get a null password.
                String password = null != keyPassword ? keyPassword : keyStorePassword;
                kmf.init(keyStore, null != password ? password.toCharArray() : null);
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Passing null here selects the JDK's default trust material.
            tmf.init(trustStore);

            sslContext = SSLContext.getInstance("TLS");
            // A null SecureRandom makes SSLContext use its default source of randomness.
            sslContext.init(null != kmf ? kmf.getKeyManagers() : null, tmf.getTrustManagers(), null);
        } catch (Exception e) {
            // Every failure, including a wrong value type or a bad password, becomes a
            // KafkaException that keeps the original cause.
            throw new KafkaException("Failed to load the SSL key or trust store: " + e.getMessage(), e);
        }
    }

    private static String password(Object value) {
        return value instanceof Password ? ((Password)value).value() : (String)value;
    }

    private static KeyStore load(byte[] content, String password) throws Exception {
        if (null == content)
            return null;
        // The store uses the JDK's default key store type, so the bytes must be in that format.
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        store.load(new ByteArrayInputStream(content), null != password ? password.toCharArray() : null);
        return store;
    }

    @Override
    public SSLEngine createClientSslEngine(String peerHost, int peerPort, String endpointIdentification) {
        SSLEngine engine = sslContext.createSSLEngine(peerHost, peerPort);
        engine.setUseClientMode(true);
        SSLParameters parameters = engine.getSSLParameters();
        // The algorithm is passed through as given: "https" turns on host name checks, while null
        // or an empty value leaves them off.
        parameters.setEndpointIdentificationAlgorithm(endpointIdentification);
        engine.setSSLParameters(parameters);
        return engine;
    }

    @Override
    public SSLEngine createServerSslEngine(String peerHost, int peerPort) {
        SSLEngine engine = sslContext.createSSLEngine(peerHost, peerPort);
        // The server engine gets no client-authentication settings of its own, only those in the
        // context.
        engine.setUseClientMode(false);
        return engine;
    }

    @Override
    public boolean shouldBeRebuilt(Map<String, Object> nextConfigs) {
        return false;
    }

    @Override
    public Set<String> reconfigurableConfigs() {
        return Collections.emptySet();
    }

    @Override
    public KeyStore keystore() {
        return keyStore;
    }

    @Override
    public KeyStore truststore() {
        return trustStore;
    }

    @Override
    public void close() {
    }
}
