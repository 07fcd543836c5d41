/* Stand-in for the integration platform's adapter SDK (UI objects), which no registry serves. */
package oracle.tip.tools.presentation.uiobjects.sdk;

public class TextAreaObject extends UIFactory.Control {
    public TextAreaObject(String text, int columns, int rows, boolean readOnly) {
        super("textarea", null, text, null);
    }
}
