/*
 * Page MessageStructurePageId, whose name, title and welcome text come from the keys under
 * message.structure.
 */
package oracle.cloud.adapter.kafka.common.pages;

import oracle.tip.tools.ide.adapters.cloud.api.plugin.AdapterPluginContext;

public class KafkaMessageStructurePage extends KafkaTextPage {

    public KafkaMessageStructurePage(AdapterPluginContext adapterPluginContext) {
        super(adapterPluginContext, "MessageStructurePageId", "message.structure");
    }
}
