/* Stand-in for the integration platform's adapter SDK, which no registry serves. */
package oracle.tip.tools.ide.adapters.cloud.api.plugin;

import java.util.HashMap;
import java.util.Map;

import oracle.tip.tools.ide.adapters.cloud.api.service.LoggerService;

/** What the host hands a plug-in: its id, the connection's properties, a logger and the endpoint's context objects. */
public class AdapterPluginContext {
    private final Map<String, Object> contextObjects = new HashMap<String, Object>();
    private final Map<String, String> connectionProperties;
    private final LoggerService loggerService;

    public AdapterPluginContext(String pluginId, Map<String, String> connectionProperties,
            LoggerService loggerService) {
        this.connectionProperties = connectionProperties;
        this.loggerService = loggerService;
        contextObjects.put("pluginID", pluginId);
    }

    public String getPluginID() {
        return (String) contextObjects.get("pluginID");
    }

    public Map<String, String> getConnectionProperties() {
        return connectionProperties;
    }

    public LoggerService getLoggerService() {
        return loggerService;
    }

    public Object getContextObject(String name) {
        return contextObjects.get(name);
    }

    public void setContextObject(String name, Object value) {
        contextObjects.put(name, value);
    }

    public Map<String, Object> getContextObjects() {
        return contextObjects;
    }
}
