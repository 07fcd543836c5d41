/* Stand-in for the integration platform's adapter SDK, which no registry serves. */
package oracle.tip.tools.adapters.cloud.api;

import oracle.tip.tools.ide.adapters.cloud.api.plugin.ErrorDetail;

public class CloudAdapterException extends Exception {
    private final ErrorDetail errorDetail;

    public CloudAdapterException(ErrorDetail errorDetail) {
        super(errorDetail.getErrorMessage(), errorDetail.getCause());
        this.errorDetail = errorDetail;
    }

    public ErrorDetail getErrorDetail() {
        return errorDetail;
    }
}
