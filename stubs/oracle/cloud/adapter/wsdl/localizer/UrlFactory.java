/* Stand-in for the integration platform's adapter SDK, which no registry serves. */
package oracle.cloud.adapter.wsdl.localizer;

import java.net.MalformedURLException;
import java.net.URL;

public class UrlFactory {
    public static URL getUrl(String url) throws MalformedURLException {
        return new URL(url);
    }
}
