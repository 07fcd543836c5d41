/*
 * Page HeadersPageId, whose name, title and welcome text come from the keys under headers.
 */
package oracle.cloud.adapter.kafka.common.pages;

import oracle.tip.tools.ide.adapters.cloud.api.plugin.AdapterPluginContext;

public class KafkaHeadersPage extends KafkaTextPage {

    public KafkaHeadersPage(AdapterPluginContext adapterPluginContext) {
        super(adapterPluginContext, "HeadersPageId", "headers");
    }
}
