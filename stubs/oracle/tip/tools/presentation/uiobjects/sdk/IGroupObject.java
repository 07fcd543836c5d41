/* Stand-in for the integration platform's adapter SDK (UI objects), which no registry serves. */
package oracle.tip.tools.presentation.uiobjects.sdk;

import java.util.LinkedList;

public interface IGroupObject extends UIObject {
    enum GroupBorder { TOP, BOTTOM }

    LinkedList<EditField> getEditFields();
}
