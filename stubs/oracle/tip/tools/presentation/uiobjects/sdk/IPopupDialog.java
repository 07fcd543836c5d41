/* Stand-in for the integration platform's adapter SDK (UI objects), which no registry serves. */
package oracle.tip.tools.presentation.uiobjects.sdk;

import java.util.LinkedList;

public interface IPopupDialog extends UIObject {
    enum Alignment { CENTER }

    LinkedList<EditField> getEditFields();

    class Factory {
        public static IPopupDialog createPopupDialogObject(EditField launchField, LinkedList<EditField> fields,
                EditField okField, EditField cancelField, String title, boolean modal, int height, Alignment alignment) {
            LinkedList<EditField> all = new LinkedList<EditField>(fields);
            all.add(okField);
            all.add(cancelField);
            return new UIFactory.Control("popup", title, null, all);
        }
    }
}
