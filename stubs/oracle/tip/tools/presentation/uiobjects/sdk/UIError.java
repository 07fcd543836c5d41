/* Stand-in for the integration platform's adapter SDK (UI objects), which no registry serves. */
package oracle.tip.tools.presentation.uiobjects.sdk;

public class UIError {
    private final String message;

    public UIError(String fieldName, String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
