/*
 * Caller hook that redirects configuration cache fetches to another URL.
 */
package io.rollout.client;

public interface ProxyCreator {
    /**
     * @return the URL to fetch the cached configuration from instead of originalUrl
     */
    String onProxyCreation(String originalUrl, String relativePath, String distinctId);
}
