/* Stand-in for the integration platform's adapter SDK (UI objects), which no registry serves. */
package oracle.tip.tools.presentation.uiobjects.sdk;

/** A control on a wizard page; it holds the value the user chose. */
public interface UIObject {
    String getValue();

    void setValue(String value);
}
