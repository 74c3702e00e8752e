/*
 * The caller's part, and no more: what a platform hands the library. Run it against the stand-in
 * server (stubs/ConfigServer.java), as the README says; it prints the values after each fetch until
 * stopped.
 */
import io.rollout.client.ConfigurationFetchedHandler;
import io.rollout.client.Core;
import io.rollout.client.Environment;
import io.rollout.client.FetcherResults;
import io.rollout.client.Freeze;
import io.rollout.client.ImpressionNotifier;
import io.rollout.client.OptionsBase;
import io.rollout.client.ProxyCreator;
import io.rollout.client.Settings;
import io.rollout.configuration.RoxContainer;
import io.rollout.flags.BaseVariant;
import io.rollout.flags.Impression;
import io.rollout.remoteconfiguration.RemoteConfigurationBase;
import io.rollout.reporting.DeviceProperties;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class Example {
    public static class Demo implements RoxContainer {
        public final BaseVariant color = new BaseVariant("blue", Arrays.asList("blue", "red"), Freeze.None);
        public final BaseVariant newCheckout = new BaseVariant("false", Arrays.asList("false", "true"), Freeze.None);
        public final BaseVariant betaBanner = new BaseVariant("false", Arrays.asList("false", "true"), Freeze.None);
        public final RemoteConfigurationBase<String> greeting = new RemoteConfigurationBase<>("Hi", Freeze.None);
    }

    static class Options extends OptionsBase {
        Options(ConfigurationFetchedHandler handler, ImpressionNotifier notifier, ProxyCreator proxyCreator) {
            super(handler, notifier, null, proxyCreator);
        }
    }

    static class Device implements DeviceProperties {
        /**
         * getAllProperties returns this map itself while getQueryStringParts returns a copy, so
         * only the first reflects later puts.
         */
        private final Map<String, String> properties = new HashMap<>();

        Device(String appKey) {
            properties.put(PropertyType.PLATFORM.toString(), "Java");
            properties.put(PropertyType.APP_KEY.toString(), appKey);
            properties.put(PropertyType.LIB.toString(), "1.0.0");
            properties.put(PropertyType.API.toString(), "1.0");
            properties.put(PropertyType.APP_RELEASE.toString(), "2.1.0");
            properties.put(PropertyType.DISTINCT_ID.toString(), "device-1");
            properties.put(PropertyType.LANG.toString(), "en");
        }

        public Map<String, String> getAllProperties() { return properties; }
        public Map<String, String> getQueryStringParts() { return new HashMap<>(properties); }
        public Map<String, String> getQueryStringPartsForCacheURL() { return new HashMap<>(); }
        public String getLibVersion() { return properties.get(PropertyType.LIB.toString()); }
        public String getApiVersion() { return properties.get(PropertyType.API.toString()); }
        public String getRolloutKey() { return properties.get(PropertyType.APP_KEY.toString()); }
        public String getOriginalPlatform() { return properties.get(PropertyType.PLATFORM.toString()); }
        public String getDistinctId() { return properties.get(PropertyType.DISTINCT_ID.toString()); }
    }

    public static void main(String[] args) throws Exception {
        // The folder is made up front because getWritableCachePath hands this path to the library
        // as a place to write.
        final File cache = new File("target/example-cache");
        cache.mkdirs();
        // An anonymous subclass, since Settings exposes its choices only as overridable getters.
        Settings settings = new Settings("example-app") {
            @Override
            public Environment getRolloutEnvironment() { return Environment.LOCAL; }

            @Override
            public String getWritableCachePath() { return cache.getPath(); }
        };
        // Core.register with namespace demo adds these fields as demo.color, demo.newCheckout,
        // demo.betaBanner and demo.greeting, so each one is read under that dotted name.
        final Demo demo = new Demo();
        Core.register("demo", demo);
        // The first command-line argument, if given, sets plan; otherwise it is gold, so
        // conditions that read plan can be tried from the command line.
        Core.setCustomStringProperty("plan", args.length > 0 ? args[0] : "gold");
        Core.setCustomStringProperty("userId", "user-42");
        Core.setCustomSemverProperty("appVersion", "2.1.0");

        Options options = new Options(new ConfigurationFetchedHandler() {
            @Override
            public void onConfigurationFetched(FetcherResults results) {
                // A failed fetch prints signed null here, followed by the error kind.
                System.out.println(results.getFetcherStatus() + " signed " + results.getCreationDate()
                        + (results.getErrorDetails() != null ? " error " + results.getErrorDetails() : ""));
                // Each getValue with a null context sees only the global properties and fires an
                // impression. The whole string is built before println, so the four impression
                // lines print before this one.
                System.out.println("  color=" + demo.color.getValue(null) + " newCheckout=" + demo.newCheckout.getValue(null)
                        + " betaBanner=" + demo.betaBanner.getValue(null) + " greeting=" + demo.greeting.getValue(null));
            }
        }, new ImpressionNotifier() {
            // Prints each flag read's name and value as the notifier receives it.
            @Override
            public void onImpression(Impression impression) {
                System.out.println("  impression " + impression.getValue().getName() + "=" + impression.getValue().getValue());
            }
        }, new ProxyCreator() {
            // Every cache fetch goes to port 8557 on this machine with the relative path kept;
            // originalUrl and distinctId are ignored.
            @Override
            public String onProxyCreation(String originalUrl, String relativePath, String distinctId) {
                // The cache fetch goes to the stand-in, which answers 404, so the API is asked next.
                return "http://127.0.0.1:8557/" + relativePath;
            }
        });
        // Calling get on what setup returns waits for it before main goes on.
        Core.setup(settings, options, new Device("example-app"), null, null).get();
        // A thread joining itself never returns, which keeps the program printing fetch results
        // until it is stopped.
        Thread.currentThread().join();
    }
}
