/*
 * Loads kafka-adapter.properties from the class's own package once, when the class is initialized.
 * An IOException fails that initialization as an UncheckedIOException. A lookup prefers the
 * plugin-prefixed key, then the plain key. It returns null when neither exists.
 */
package oracle.cloud.adapter.kafka.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Reads the adapter's settings from kafka-adapter.properties; a key prefixed with a plugin id
 * overrides the plain key for that plugin.
 */
public class KafkaPropertiesReader {

    private static final Properties PROPERTIES = new Properties();

    static {
        try (InputStream in = KafkaPropertiesReader.class.getResourceAsStream("kafka-adapter.properties")) {
            PROPERTIES.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String getProperty(String pluginId, String key) {
        return PROPERTIES.getProperty(pluginId + "." + key, PROPERTIES.getProperty(key));
    }
}
