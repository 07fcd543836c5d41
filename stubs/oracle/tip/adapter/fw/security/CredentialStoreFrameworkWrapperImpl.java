/* Stand-in for the integration platform's adapter SDK, which no registry serves. */
package oracle.tip.adapter.fw.security;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.tip.adapter.api.CredentialStoreFrameworkWrapper;

/** The runtime's credential store: credentials held in memory per map and key, put there by the host. */
public class CredentialStoreFrameworkWrapperImpl implements CredentialStoreFrameworkWrapper {
    private static final Map<String, Map<String, String>> STORE = new ConcurrentHashMap<>();

    public static void storeCSFCredentials(String map, String key, Map<String, String> credentials) {
        STORE.put(map + "/" + key, new HashMap<>(credentials));
    }

    public Map getCSFCredentials(String map, String key) {
        return STORE.getOrDefault(map + "/" + key, new HashMap<>());
    }
}
