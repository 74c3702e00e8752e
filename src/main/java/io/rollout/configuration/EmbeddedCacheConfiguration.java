/*
 * On every load, wraps the shipped configuration text as a fresh status 200 Response with no
 * headers, so it parses like a network answer. update does nothing because the text is fixed.
 */
package io.rollout.configuration;

import io.rollout.networking.Response;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The configuration text shipped with the application, in the service's signed format. It loads that
 * and keeps nothing.
 */
public class EmbeddedCacheConfiguration implements CachedConfigurationLoader {
    private final String configuration;

    public EmbeddedCacheConfiguration(String configuration) {
        this.configuration = configuration;
    }

    @Override
    public Response load() {
        // A null configuration string fails here with NullPointerException.
        return new Response(200, Collections.<String, List<String>>emptyMap(), configuration.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void update(Response response) {
    }
}
