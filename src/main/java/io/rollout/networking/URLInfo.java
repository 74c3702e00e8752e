/*
 * Describes one request target: a base URL, a path, query parameters and two flags, fromCache and
 * roxyMode. The constructor is private and there are no setters, so the flags are fixed by
 * whichever static factory builds the object. fromApi sets neither flag, fromCache and
 * fromProxyURL set fromCache, and fromRoxyURL sets roxyMode. No factory sets both flags.
 */
package io.rollout.networking;

import java.net.URL;
import java.util.Map;

public class URLInfo {

    private URL url;
    private String path;
    private Map<String, String> parameters;
    private boolean fromCache;
    private boolean roxyMode;

    private URLInfo(URL url, String path, Map<String, String> parameters, boolean fromCache, boolean roxyMode) {
        this.url = url;
        this.path = path;
        this.parameters = parameters;
        this.fromCache = fromCache;
        this.roxyMode = roxyMode;
    }

    public static URLInfo fromApi(URL url, String path, Map<String, String> parameters) {
        return new URLInfo(url, path, parameters, false, false);
    }

    public static URLInfo fromCache(URL url, String path, Map<String, String> parameters) {
        return new URLInfo(url, path, parameters, true, false);
    }

    public static URLInfo fromRoxyURL(URL url, String path, Map<String, String> parameters) {
        return new URLInfo(url, path, parameters, false, true);
    }

    public static URLInfo fromProxyURL(URL url, String path, Map<String, String> parameters) {
        // Proxy targets get exactly the same flags as cache targets, so isFromCache alone cannot
        // tell the two apart.
        return new URLInfo(url, path, parameters, true, false);
    }

    public URL getUrl() {
        return url;
    }

    public String getPath() {
        return path;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public boolean isFromCache() {
        return fromCache;
    }

    public boolean isRoxyMode() {
        return roxyMode;
    }
}
