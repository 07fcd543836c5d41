/* Stand-in for the integration platform's adapter SDK, which no registry serves. */
package oracle.tip.tools.adapters.cloud.impl;

import java.util.LinkedHashMap;
import java.util.LinkedList;

import oracle.tip.tools.adapters.cloud.api.CloudAdapterException;
import oracle.tip.tools.adapters.cloud.api.CloudAdapterPageState;
import oracle.tip.tools.adapters.cloud.api.ICloudAdapterPage;
import oracle.tip.tools.presentation.uiobjects.sdk.EditField;
import oracle.tip.tools.presentation.uiobjects.sdk.UIError;

/** A page that changes nothing when its fields change and checks nothing; the wizard skips a disabled page. */
public abstract class AbstractCloudAdapterPage implements ICloudAdapterPage {
    private boolean disablePage;

    public String getHelpId() {
        return null;
    }

    public boolean isDisablePage() {
        return disablePage;
    }

    public void setDisablePage(boolean disablePage) {
        this.disablePage = disablePage;
    }

    public LinkedHashMap<String, ICloudAdapterPage> getChildrenEditPages() {
        return new LinkedHashMap<String, ICloudAdapterPage>();
    }

    public CloudAdapterPageState getUpdatedEditPages(LinkedHashMap<String, ICloudAdapterPage> wizardPages,
            LinkedList<EditField> currentPageFields, String fieldName) throws CloudAdapterException {
        return new CloudAdapterPageState(false, wizardPages, currentPageFields);
    }

    public CloudAdapterPageState updateBackEndModel(LinkedHashMap<String, ICloudAdapterPage> wizardPages,
            LinkedList<EditField> currentPageFields) throws CloudAdapterException {
        return new CloudAdapterPageState(false, wizardPages, currentPageFields);
    }

    public LinkedHashMap<String, UIError[]> validatePage(LinkedHashMap<String, ICloudAdapterPage> wizardPages,
            LinkedList<EditField> currentPageFields) throws CloudAdapterException {
        return new LinkedHashMap<String, UIError[]>();
    }
}
