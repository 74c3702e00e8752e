/*
 * Retrieves remote configuration over HTTP and reports the outcome through a three-method
 * callback. On its first call, fetch hands any locally cached configuration to the handler. It
 * then builds a GET request whose query carries the caller's parameters, plus cache-miss URLs when
 * the source is not a cache. A successful response is parsed, written back to the cache and
 * compared with the previous cached copy to flag changes. Network failures, HTTP errors and parse
 * or signature problems map to distinct handler calls and error kinds.
 */
package io.rollout.configuration;

import io.rollout.client.FetcherError;
import io.rollout.client.FetcherStatus;
import io.rollout.logging.Logging;
import io.rollout.networking.Response;
import io.rollout.networking.URLInfo;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import io.rollout.reporting.DeviceProperties;
import io.rollout.reporting.DeviceProperties.PropertyType;
import io.rollout.reporting.ErrorReporter;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.Map;

import org.json.JSONException;

public class ConfigurationFetcher {
    private DeviceProperties deviceProperties;
    private ConfigurationFactory configurationFactory;
    private CachedConfigurationLoader cachedConfigurationLoader;
    private OkHttpClient httpClient;
    private BUID buid;
    /**
     * Cleared before the first cache load is attempted, so the cache is offered at most once per
     * instance, even if that load fails.
     */
    private boolean loadCacheFirst  = true;
    private ErrorReporter errorReporter;


    public interface Handler {
        void onFetched(final Configuration configuration, boolean hasChanges, FetcherStatus status);
        void onError(final Throwable error, FetcherError fetcherError);
        void onFailure(final okhttp3.Response response, FetcherError fetcherError);
    }

    public ConfigurationFetcher(DeviceProperties deviceProperties, BUID buid,
                                ConfigurationFactory configurationFactory,
                                CachedConfigurationLoader cachedConfigurationLoader,
                                OkHttpClient httpClient,
                                ErrorReporter errorReporter) {
        this.buid = buid;
        this.deviceProperties = deviceProperties;
        this.configurationFactory = configurationFactory;
        this.cachedConfigurationLoader = cachedConfigurationLoader;
        this.httpClient = httpClient;
        this.errorReporter = errorReporter;
    }

    public void fetch(URLInfo urlInfo, URLInfo missCache, URLInfo proxyMissCache, final Handler handler)  {
        try {
            try {
                if (loadCacheFirst) {
                    loadCacheFirst = false;
                    Response cachedConfig = cachedConfigurationLoader.load();
                    if (cachedConfig != null) {
                        // The loader's type, not the data, decides whether the status reads as
                        // embedded or local storage.
                        FetcherStatus status = (cachedConfigurationLoader instanceof EmbeddedCacheConfiguration)
                                ? FetcherStatus.AppliedFromEmbedded : FetcherStatus.AppliedFromLocalStorage;

                        // Reported with hasChanges false; only the network result below performs
                        // the change comparison.
                        handler.onFetched(configurationFactory.build(cachedConfig), false, status);
                    }
                }
            } catch (Exception e) {
                // A cache failure is reported but does not stop the network fetch below.
                Logging.getLogger().error("Failed to load cached configuration: " + e.getMessage());
                handler.onError(e, FetcherError.Unknown);
            }

            Logging.getLogger().debug("Getting configuration from: " + urlInfo.getUrl().toString() + " for buid:" + buid.toString());

            Map<String, String> urlParameters = urlInfo.getParameters();

            // Cache-miss locations are attached only when the primary source is not itself a
            // cache. Each is added as a full URL string under its own parameter key.
            if (!urlInfo.isFromCache()) {
                if (missCache != null) {
                    URL missCacheFullUrl = createGetUrl(missCache);
                    urlParameters.put(PropertyType.CACHE_MISS_URL.toString(), missCacheFullUrl.toString());
                }

                if (proxyMissCache != null) {
                    URL missCacheFullUrl = createGetUrl(proxyMissCache);
                    urlParameters.put(PropertyType.PROXY_CACHE_MISS_URL.toString(), missCacheFullUrl.toString());
                }
            }

            HttpUrl httpUrl = createGetUrlWithParams(urlInfo);
            Request request = new Request.Builder()
                    .get()
                    .url(httpUrl)
                    .build();


            okhttp3.Response response;
            try {
                // Runs synchronously on the calling thread; OkHttp throws IOException for
                // connection and timeout failures, not for HTTP error codes.
                response = httpClient.newCall(request).execute();
            } catch (IOException e) {
                try {
                    handler.onError(e, FetcherError.NetworkError);
                } catch (Exception e1) {
                    errorReporter.report("Unexpected error. Failed to handle configuration error", e1);
                }
                return;
            }

            try {
                if (response.isSuccessful()) {
                    try {
                        Response responseData = new Response(response.code(), response.headers().toMultimap(), response.body().bytes(), urlInfo.isRoxyMode());
                        Logging.getLogger().debug("Received configuration: " + responseData.getJSONObject().toString());
                        Configuration configuration = configurationFactory.build(responseData);
                        //Get current cached response
                        Response cachedResponse = cachedConfigurationLoader.load();
                        cachedConfigurationLoader.update(responseData);
                        handler.onFetched(configuration, !responseData.equals(cachedResponse), FetcherStatus.AppliedFromNetwork);
                    } catch (JSONException e) {
                        errorReporter.report("Failed to parse JSON configuration", e);
                        handler.onError(e, FetcherError.CorruptedJson);
                    } catch (ParseException e) {
                        errorReporter.report("Failed to parse configuration signature date", e);
                        handler.onError(e, FetcherError.CorruptedJson);
                    } catch (SecurityException e) {
                        errorReporter.report("Failed to validate signature", e);
                        handler.onError(e, FetcherError.SignatureVerificationError);
                    } catch (Exception e) {
                        errorReporter.report("Uncaught exception", e);
                        handler.onError(e, FetcherError.Unknown);
                    }
                } else {
                    // Non-2xx responses go to onFailure with the raw response. The finally block
                    // closes that response once the handler returns, so the handler must read it
                    // during the call.
                    handler.onFailure(response, FetcherError.NetworkError);
                }
            } finally {
                response.close();
            }
        } catch (Exception e) {
            // Last resort for failures outside the inner guards, such as a malformed URL while
            // building the request or an exception thrown from onFailure.
            handler.onError(e, FetcherError.Unknown);
        }
    }

    public URL createGetUrl(URLInfo urlInfo) throws MalformedURLException {
        // Plain string concatenation with no separator added, so a base ending in "/v1" and a path
        // "/abc" give ".../v1/abc". A missing or doubled slash passes straight through.
        return new URL(urlInfo.getUrl().toString() + urlInfo.getPath());
    }

    public HttpUrl createGetUrlWithParams(URLInfo urlInfo) throws MalformedURLException {
        HttpUrl baseUrl = HttpUrl.get(createGetUrl(urlInfo));
        HttpUrl.Builder builder = baseUrl.newBuilder();
        Map<String, String> parameters = urlInfo.getParameters();
        if (parameters != null) {
            for (String key : parameters.keySet()) {
                // Each pair becomes an encoded query parameter, in the map's iteration order; a
                // null map yields the bare URL.
                builder.addQueryParameter(key, parameters.get(key));
            }
        }

        return builder.build();
    }
}
