/* Stand-in for the integration platform's adapter SDK, which no registry serves. */
package oracle.tip.tools.adapters.cloud.utils;

import java.util.Locale;

import oracle.tip.tools.ide.adapters.cloud.api.plugin.AdapterPluginContext;

public class CloudAdapterUtils {
    /** The wizard's locale: this stand-in's wizard runs in the JVM's default locale. */
    public static Locale getLocale(AdapterPluginContext context) {
        return Locale.getDefault();
    }
}
