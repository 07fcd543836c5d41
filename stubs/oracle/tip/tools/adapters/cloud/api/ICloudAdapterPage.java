/* Stand-in for the integration platform's adapter SDK, which no registry serves. */
package oracle.tip.tools.adapters.cloud.api;

import java.util.LinkedHashMap;
import java.util.LinkedList;

import oracle.tip.tools.presentation.uiobjects.sdk.EditField;
import oracle.tip.tools.presentation.uiobjects.sdk.UIError;

/** A page of the adapter wizard, as the wizard drives it. */
public interface ICloudAdapterPage {
    String getPageId();

    String getHelpId();

    String getPageName();

    String getPageTitle();

    String getWelcomeText();

    boolean isDisablePage();

    LinkedList<EditField> getPageEditFields() throws CloudAdapterException;

    LinkedHashMap<String, ICloudAdapterPage> getChildrenEditPages();

    CloudAdapterPageState getUpdatedEditPages(LinkedHashMap<String, ICloudAdapterPage> wizardPages,
            LinkedList<EditField> currentPageFields, String fieldName) throws CloudAdapterException;

    CloudAdapterPageState updateBackEndModel(LinkedHashMap<String, ICloudAdapterPage> wizardPages,
            LinkedList<EditField> currentPageFields) throws CloudAdapterException;

    LinkedHashMap<String, UIError[]> validatePage(LinkedHashMap<String, ICloudAdapterPage> wizardPages,
            LinkedList<EditField> currentPageFields) throws CloudAdapterException;
}
