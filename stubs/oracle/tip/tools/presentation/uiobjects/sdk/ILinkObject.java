/* Stand-in for the integration platform's adapter SDK (UI objects), which no registry serves. */
package oracle.tip.tools.presentation.uiobjects.sdk;

public interface ILinkObject extends UIObject {
    enum LinkPosition { LEFT }

    class Factory {
        public static ILinkObject createLinkObject(String label, String url, LinkPosition position) {
            return new LinkObject(label, url, position);
        }
    }
}
