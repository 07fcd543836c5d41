/* Stand-in for the integration platform's adapter runtime, which no registry serves. */
package oracle.cloud.connector.api;

import java.util.logging.Logger;

/** The runtime log of the host; this stand-in writes to java.util.logging. */
public class CloudAdapterLoggingService {
    private static final Logger LOG = Logger.getLogger("adapter.runtime");

    public void logInfo(String message) {
        LOG.info(message);
    }
}
