/* Stand-in for the integration platform's adapter SDK, which no registry serves. */
package oracle.tip.tools.adapters.cloud.api;

import java.util.LinkedHashMap;
import java.util.LinkedList;

import oracle.tip.tools.presentation.uiobjects.sdk.EditField;

/** What a page hands back to the wizard after a change: its fields and where to go next. */
public class CloudAdapterPageState {
    private final LinkedList<EditField> pageEditFields;
    private String childPageId;
    private boolean navigateToChildPage;

    public CloudAdapterPageState(boolean pageChanged, LinkedHashMap<String, ICloudAdapterPage> wizardPages,
            LinkedList<EditField> pageEditFields) {
        this.pageEditFields = pageEditFields;
    }

    public LinkedList<EditField> getPageEditFields() {
        return pageEditFields;
    }

    public String getChildPageId() {
        return childPageId;
    }

    public void setChildPageId(String childPageId) {
        this.childPageId = childPageId;
    }

    public boolean isNavigateToChildPage() {
        return navigateToChildPage;
    }

    public void setNavigateToChildPage(boolean navigateToChildPage) {
        this.navigateToChildPage = navigateToChildPage;
    }
}
