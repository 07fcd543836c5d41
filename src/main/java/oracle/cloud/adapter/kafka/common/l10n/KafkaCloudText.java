/*
 * Looks up localized adapter text, preferring the key prefixed with the plugin id and falling back
 * to the plain key. Each call loads the bundle for the given locale. If neither key exists,
 * ResourceBundle throws MissingResourceException. The strategy labels line up index for index with
 * KafkaAdapterConstants.CONSUME_STRATEGIES.
 */
package oracle.cloud.adapter.kafka.common.l10n;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The adapter's texts, from the KafkaCloudTextBundle resource bundle. A key prefixed with a plugin
 * id overrides the plain key for that plugin.
 */
public class KafkaCloudText {

    /** Labels of the KafkaAdapterConstants.CONSUME_STRATEGIES of the same index */
    public static final String[] CONFIG_PAGE_STRATEGIES_LABEL =
        new String[] { "config.strategy.latest.label", "config.strategy.earliest.label",
                       "config.strategy.earliest.keep.label", "config.strategy.earliest.reset.label" };

    public static String getString(Locale locale, String pluginId, String key) {
        ResourceBundle bundle =
            ResourceBundle.getBundle("oracle.cloud.adapter.kafka.common.l10n.KafkaCloudTextBundle", locale);
        // For plugin p and key k, "p.k" wins over "k".
        return bundle.containsKey(pluginId + "." + key) ? bundle.getString(pluginId + "." + key) :
               bundle.getString(key);
    }
}
