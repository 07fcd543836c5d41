/* Stand-in for the integration platform's adapter SDK, which no registry serves. */
package oracle.tip.tools.ide.adapters.cloud.api.service;

import java.util.logging.Logger;

/** The design-time log of the host; this stand-in writes to java.util.logging. */
public class LoggerService {
    private static final Logger LOG = Logger.getLogger("adapter.designtime");

    public void logInfo(String message) {
        LOG.info(message);
    }

    public void logWarning(String message) {
        LOG.warning(message);
    }

    public void logSevere(String message) {
        LOG.severe(message);
    }
}
