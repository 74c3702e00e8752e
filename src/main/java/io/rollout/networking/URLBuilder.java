/*
 * Turns a BUID, device properties and an environment into URLInfo targets for each fetch route:
 * the configuration API, a Roxy server, a proxy cache, or the environment's cache-miss URL. The
 * API and Roxy routes share the query map from buildParameters. The cache route instead uses the
 * cache-specific device parts and puts the BUID string in the path.
 */
package io.rollout.networking;

import io.rollout.client.Environment;
import io.rollout.configuration.BUID;
import io.rollout.reporting.DeviceProperties;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class URLBuilder {
    private DeviceProperties deviceProperties;

    private BUID buid;
    private Environment environment;

    public URLBuilder(BUID buid, DeviceProperties deviceProps, Environment environment) {
        this.environment = environment;
        this.buid = buid;
        this.deviceProperties = deviceProps;
    }

    public URLInfo buildForProxy(URL proxyCacheUrl) {
        // The proxy target has an empty path and null parameters, so callers of getParameters must
        // handle null here.
        return URLInfo.fromProxyURL(proxyCacheUrl, "", null);
    }

    public URLInfo buildForAPI() {
        Map<String, String> parameters = buildParameters();

        // When the ROX_DEV_MODE_SECRET system property is set, it is added as devModeSecret, and
        // only on the API route.
        String devKey = System.getProperty("ROX_DEV_MODE_SECRET");
        if (devKey != null) {
            parameters.put("devModeSecret", devKey);
        }

        return URLInfo.fromApi(environment.getServerURL(), "/device/request_configuration", parameters);
    }

    private Map<String, String> buildParameters() {
        Map<String, String> parameters = new HashMap<>();
        parameters.putAll(deviceProperties.getQueryStringParts());
        // BUID parts are added after the device parts, so on a duplicate key the BUID value wins.
        parameters.putAll(buid.getQueryStringParts());
        return parameters;
    }

    public URLInfo buildForRoxy(URL roxyApiServerURL) {
        return URLInfo.fromRoxyURL(roxyApiServerURL, "/device/request_configuration", buildParameters());
    }

    public URLInfo buildForCaching() {
        Map<String, String> params = new HashMap<String, String>();
        params.putAll(deviceProperties.getQueryStringPartsForCacheURL());
        // A BUID whose toString is "abc" gives the path "/abc" under the cache-miss URL.
        return URLInfo.fromCache(environment.getCacheMissURL(), "/" + buid.toString(), params);
    }
}
