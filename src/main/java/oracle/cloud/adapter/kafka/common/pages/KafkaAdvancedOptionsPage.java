/*
 * Page AdvancedOptionsPageId, whose name, title and welcome text come from the keys under
 * advanced.options.
 */
package oracle.cloud.adapter.kafka.common.pages;

import oracle.tip.tools.ide.adapters.cloud.api.plugin.AdapterPluginContext;

public class KafkaAdvancedOptionsPage extends KafkaTextPage {

    public KafkaAdvancedOptionsPage(AdapterPluginContext adapterPluginContext) {
        super(adapterPluginContext, "AdvancedOptionsPageId", "advanced.options");
    }
}
