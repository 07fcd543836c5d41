/*
 * Builds the plug-in's wizard pages in a LinkedHashMap, so they come back in order: configure,
 * message structure, then headers. The keys are the ids that the pages use to look each other up.
 * Every call creates new page objects, and all of them share the one plug-in context.
 */
package oracle.cloud.adapter.kafka.common.pages;

import java.util.LinkedHashMap;

import oracle.tip.tools.adapters.cloud.api.ICloudAdapterPage;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.AdapterPluginContext;

/**
 * The plug-in's start: the wizard pages of an endpoint, in order, under the ids the pages look
 * each other up by.
 */
public class KafkaAdapterPlugin {

    /**
     * The context is handed to every page, which gives the pages their plugin id, locale and
     * context objects.
     */
    private final AdapterPluginContext adapterPluginContext;

    public KafkaAdapterPlugin(AdapterPluginContext adapterPluginContext) {
        this.adapterPluginContext = adapterPluginContext;
    }

    public LinkedHashMap<String, ICloudAdapterPage> getEditPages() {
        LinkedHashMap<String, ICloudAdapterPage> pages = new LinkedHashMap<String, ICloudAdapterPage>();
        pages.put("ConfigurePageId", new KafkaConfigPage(adapterPluginContext));
        pages.put("MessageStructurePageId", new KafkaMessageStructurePage(adapterPluginContext));
        pages.put("HeadersPageId", new KafkaHeadersPage(adapterPluginContext));
        return pages;
    }
}
