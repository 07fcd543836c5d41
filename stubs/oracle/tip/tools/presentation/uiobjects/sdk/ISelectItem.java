/* Stand-in for the integration platform's adapter SDK (UI objects), which no registry serves. */
package oracle.tip.tools.presentation.uiobjects.sdk;

public interface ISelectItem {
    String getValue();
}
