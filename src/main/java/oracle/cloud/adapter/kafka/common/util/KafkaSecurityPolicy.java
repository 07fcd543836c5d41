/*
 * Maps each policy to the Kafka security.protocol value it uses. Several policies share a
 * protocol: two use SASL_SSL and two use SSL. The protocol alone therefore does not identify the
 * policy.
 */
package oracle.cloud.adapter.kafka.common.util;

/**
 * Security policies of a connection, each with the Kafka security.protocol it uses.
 */
public enum KafkaSecurityPolicy {
    NONE("PLAINTEXT"),
    SASLPLAIN("SASL_PLAINTEXT"),
    SASLPLAIN_OVER_SSL("SASL_SSL"),
    SASLPLAIN_OVER_SSL_OSS("SASL_SSL"),
    TLS("SSL"),
    MUTUAL_TLS("SSL");

    private final String securityPolicyValue;

    KafkaSecurityPolicy(String securityPolicyValue) {
        this.securityPolicyValue = securityPolicyValue;
    }

    public String getSecurityPolicyValue() {
        return securityPolicyValue;
    }

    /**
     * The policy of that name, or null for an unknown or null name
     * @param name
     * @return
     */
    public static KafkaSecurityPolicy forName(String name) {
        // The match on the name is exact and case-sensitive, so "TLS" gives TLS but "tls" gives
        // null.
        for (KafkaSecurityPolicy policy : values())
            if (policy.name().equals(name))
                return policy;
        return null;
    }
}
