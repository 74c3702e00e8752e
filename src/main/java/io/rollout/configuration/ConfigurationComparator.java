/*
 * Loads both the kept and the embedded configuration and reads each one's signed_date. It returns
 * the loader whose configuration is newer, so the caller can apply it before the network answers.
 */
package io.rollout.configuration;

import io.rollout.networking.Response;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;

/**
 * Chooses between the locally kept configuration and the embedded one by signed_date.
 */
public class ConfigurationComparator {
    private final CacheConfiguration cacheConfiguration;
    private final EmbeddedCacheConfiguration embeddedCacheConfiguration;

    public ConfigurationComparator(CacheConfiguration cacheConfiguration, EmbeddedCacheConfiguration embeddedCacheConfiguration) {
        this.cacheConfiguration = cacheConfiguration;
        this.embeddedCacheConfiguration = embeddedCacheConfiguration;
    }

    /**
     * @return the embedded configuration when it is signed later than the kept one, or nothing is
     * kept; else the kept one, which also stands when neither has a configuration
     */
    public CachedConfigurationLoader getNewer() {
        Date cached = signedDate(cacheConfiguration);
        Date embedded = signedDate(embeddedCacheConfiguration);
        // Kept signed at 10:00 and embedded at 11:00 selects embedded; equal dates select the kept
        // one, because after is strict.
        return embedded != null && (cached == null || embedded.after(cached)) ? embeddedCacheConfiguration : cacheConfiguration;
    }

    private static Date signedDate(CachedConfigurationLoader loader) {
        // A null loader, no response, bad JSON or a bad date all count as no date, so that source
        // never wins over a dated one.
        Response response = loader == null ? null : loader.load();
        try {
            return response == null ? null : ConfigurationFactory.signedDate(response.getJSONObject());
        } catch (JSONException | ParseException e) {
            return null;
        }
    }
}
