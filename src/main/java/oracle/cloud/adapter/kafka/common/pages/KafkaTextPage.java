/*
 * Serves as the base of the text-only wizard pages. Each subclass fixes a page id and a text
 * prefix, and this class turns the prefix into keys. The name, title and welcome text are looked
 * up on every call, using the context's locale and plugin id. The page has no edit fields.
 */
package oracle.cloud.adapter.kafka.common.pages;

import java.util.LinkedList;

import oracle.cloud.adapter.kafka.common.l10n.KafkaCloudText;
import oracle.tip.tools.adapters.cloud.impl.AbstractCloudAdapterPage;
import oracle.tip.tools.adapters.cloud.utils.CloudAdapterUtils;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.AdapterPluginContext;
import oracle.tip.tools.presentation.uiobjects.sdk.EditField;

/**
 * A wizard page of the plug-in with its id, and its name, title and welcome text from the texts
 * under its prefix; it holds no fields of its own.
 */
public abstract class KafkaTextPage extends AbstractCloudAdapterPage {

    private final AdapterPluginContext adapterPluginContext;
    private final String pageId;
    private final String textPrefix;

    protected KafkaTextPage(AdapterPluginContext adapterPluginContext, String pageId, String textPrefix) {
        this.adapterPluginContext = adapterPluginContext;
        this.pageId = pageId;
        this.textPrefix = textPrefix;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getPageName() {
        // With prefix "headers" this reads "headers.page.name", or "PLUGIN.headers.page.name" when
        // that key exists for the plugin.
        return getText(textPrefix + ".page.name");
    }

    @Override
    public String getPageTitle() {
        return getText(textPrefix + ".page.title");
    }

    @Override
    public String getWelcomeText() {
        return getText(textPrefix + ".page.text");
    }

    @Override
    public LinkedList<EditField> getPageEditFields() {
        // Returns a new empty list on every call, so a caller that adds to it changes nothing in
        // the page.
        return new LinkedList<EditField>();
    }

    private String getText(String key) {
        // The locale and plugin id are read from the context on every call rather than cached, so
        // each lookup reflects the context at that moment.
        return KafkaCloudText.getString(CloudAdapterUtils.getLocale(adapterPluginContext),
                                        adapterPluginContext.getPluginID(), key);
    }
}
