/*
 * Chooses one production fetch target by precedence. A non-null roxyURL wins first; otherwise a
 * disabled cache forces the API. With the cache enabled, a non-null proxyURL comes next, and the
 * cache-miss URL is the fallback.
 */
package io.rollout.networking;

import io.rollout.reporting.DeviceProperties;

import java.net.URL;

public class URLInfoProvider {

    DeviceProperties deviceProperties;

    public URLInfoProvider(DeviceProperties deviceProperties) {
        this.deviceProperties = deviceProperties;
    }

    public URLInfo forProduction(URLBuilder urlBuilder, boolean cacheEnabled, URL roxyURL, URL proxyURL)
    {
        if(roxyURL != null) {
            return urlBuilder.buildForRoxy(roxyURL);
        }

        else if(!cacheEnabled) {
            return urlBuilder.buildForAPI();
        }

        else if(proxyURL != null) {
            return urlBuilder.buildForProxy(proxyURL);
        }


        else
        {
            return urlBuilder.buildForCaching();
        }

    }


}
