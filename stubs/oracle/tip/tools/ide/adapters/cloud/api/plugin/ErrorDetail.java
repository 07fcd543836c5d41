/* Stand-in for the integration platform's adapter SDK, which no registry serves. */
package oracle.tip.tools.ide.adapters.cloud.api.plugin;

public class ErrorDetail {
    private final String errorMessage;
    private final String errorCode;
    private final Throwable cause;

    public ErrorDetail(String errorMessage, String errorCode, Throwable cause) {
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
        this.cause = cause;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public Throwable getCause() {
        return cause;
    }
}
