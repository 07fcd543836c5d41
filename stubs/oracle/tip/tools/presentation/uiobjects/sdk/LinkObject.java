/* Stand-in for the integration platform's adapter SDK (UI objects), which no registry serves. */
package oracle.tip.tools.presentation.uiobjects.sdk;

public class LinkObject extends UIFactory.Control {
    public LinkObject(String label, String url, ILinkObject.LinkPosition position) {
        super("link", label, url, null);
    }
}
