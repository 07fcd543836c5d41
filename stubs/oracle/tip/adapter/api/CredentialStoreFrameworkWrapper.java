/* Stand-in for the integration platform's adapter SDK, which no registry serves. */
package oracle.tip.adapter.api;

import java.util.Map;

public interface CredentialStoreFrameworkWrapper {
    Map getCSFCredentials(String map, String key);
}
