package io.rollout.client;

import io.rollout.flags.Impression;
import io.rollout.reporting.DeviceProperties;

import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * What the tests hand the library as its caller does, and the API server on 127.0.0.1:8557 (LOCAL).
 * Each test class runs in a JVM of its own, since Core is one static instance.
 */
class TestSupport {
    static final String KEY = "test-app";
    static final BlockingQueue<FetcherResults> results = new LinkedBlockingQueue<>();
    static final BlockingQueue<Impression> impressions = new LinkedBlockingQueue<>();
    static final BlockingQueue<RecordedRequest> apiRequests = new LinkedBlockingQueue<>();
    static final AtomicInteger configurationRequests = new AtomicInteger();
    /**
     * Where the ProxyCreator sends the cache fetch; the API server answers it 404.
     */
    static volatile String proxyBase = "http://127.0.0.1:8557/";
    static volatile MockResponse configuration = new MockResponse().setResponseCode(500);

    static MockWebServer server(int port, Dispatcher dispatcher) throws Exception {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(dispatcher);
        server.start(InetAddress.getByName("127.0.0.1"), port);
        return server;
    }

    static MockWebServer startApi() throws Exception {
        return server(8557, new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                apiRequests.add(request);
                if (!request.getPath().startsWith("/device/request_configuration")) {
                    return new MockResponse().setResponseCode(404);
                }
                configurationRequests.incrementAndGet();
                return configuration;
            }
        });
    }

    static void serve(String body) {
        configuration = new MockResponse().setBody(body);
    }

    static FetcherResults nextResult() throws InterruptedException {
        return results.poll(10, TimeUnit.SECONDS);
    }

    /**
     * A payload of experiments {id, condition, flag, stickinessProperty?}, target groups {id,
     * condition} and remote variables {name, condition}; ' stands for " in conditions.
     */
    static String payload(String[][] experiments, String[][] targetGroups, String[][] remoteVariables) {
        JSONObject payload = new JSONObject().put("application", KEY);
        JSONArray items = new JSONArray();
        for (String[] e : experiments) {
            items.put(new JSONObject().put("id", e[0]).put("name", e[0]).put("condition", e[1].replace('\'', '"'))
                    .put("flags", new JSONArray().put(e[2])).put("stickinessProperty", e.length > 3 ? e[3] : null));
        }
        payload.put("experiments", items);
        items = new JSONArray();
        for (String[] t : targetGroups) {
            items.put(new JSONObject().put("id", t[0]).put("condition", t[1].replace('\'', '"')));
        }
        payload.put("targetGroups", items);
        items = new JSONArray();
        for (String[] r : remoteVariables) {
            items.put(new JSONObject().put("name", r[0]).put("condition", r[1].replace('\'', '"')));
        }
        return payload.put("remoteVariables", items).toString();
    }

    /**
     * The service's wrapper, signed with the stand-in's key in stubs/.
     */
    static String signed(String data, Date signedDate) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
                Base64.getMimeDecoder().decode(Files.readAllBytes(Paths.get("stubs", "signing.key"))))));
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        return wrapped(data, Base64.getEncoder().encodeToString(signature.sign()), signedDate);
    }

    static String wrapped(String data, String signature, Date signedDate) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new JSONObject().put("data", data).put("signature", signature)
                .put("signed_date", format.format(signedDate)).toString();
    }

    static Settings settings(final String cachePath, final boolean cachingDisabled, final boolean periodic) {
        return new Settings(KEY) {
            @Override
            public Environment getRolloutEnvironment() {
                return Environment.LOCAL;
            }

            @Override
            public String getWritableCachePath() {
                return cachePath;
            }

            @Override
            public boolean isCachingDisabled() {
                return cachingDisabled;
            }

            @Override
            public boolean shouldPerformPeriodicFetch() {
                return periodic;
            }
        };
    }

    static OptionsBase options(URL roxyURL, long fetchIntervalInSeconds) {
        OptionsBase options = new OptionsBase(results::add, impressions::add, roxyURL,
                (originalUrl, relativePath, distinctId) -> proxyBase + relativePath) {
        };
        options.fetchIntervalInSeconds = fetchIntervalInSeconds;
        return options;
    }

    static DeviceProperties device() {
        final Map<String, String> properties = new HashMap<>();
        properties.put(DeviceProperties.PropertyType.PLATFORM.toString(), "Java");
        properties.put(DeviceProperties.PropertyType.APP_KEY.toString(), KEY);
        properties.put(DeviceProperties.PropertyType.DISTINCT_ID.toString(), "device-1");
        return new DeviceProperties() {
            public Map<String, String> getAllProperties() { return properties; }
            public Map<String, String> getQueryStringParts() { return new HashMap<>(properties); }
            public Map<String, String> getQueryStringPartsForCacheURL() { return new HashMap<>(); }
            public String getLibVersion() { return "1.0.0"; }
            public String getApiVersion() { return "1.0"; }
            public String getRolloutKey() { return KEY; }
            public String getOriginalPlatform() { return "Java"; }
            public String getDistinctId() { return "device-1"; }
        };
    }
}
