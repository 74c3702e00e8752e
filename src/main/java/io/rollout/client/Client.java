/*
 * Builds the flag, remote-configuration and targeting machinery around one shared Parser, then
 * fetches configuration and applies its parts. The constructor installs the property and
 * experiment extensions on that parser before any fetch can run. setup queues fetch(false) on a
 * single-thread executor. fetch applies an internal throttle, picks a roxy, proxy or original URL,
 * and hands a callback to ConfigurationFetcher. On success the callback stores the configuration,
 * updates target groups, experiments and remote variables, turns push updates on or off, and
 * reports FetcherResults; on failure it either retries without the cache or reports an error.
 */
package io.rollout.client;

import io.rollout.analytics.Analytics;
import com.google.common.base.Optional;
import io.rollout.configuration.BUID;
import io.rollout.configuration.Configuration;
import io.rollout.configuration.ConfigurationFetcher;
import io.rollout.events.Pubsub;
import io.rollout.experiments.TargetGroupLinkArchiver;
import io.rollout.experiments.TargetGroupsRepository;
import io.rollout.experiments.roxx.ExperimentsExtensions;
import io.rollout.flags.BaseVariant;
import io.rollout.flags.FeatureFlagsRepository;
import io.rollout.flags.FeatureFlagsSetter;
import io.rollout.flags.FlagOverrides;
import io.rollout.flags.InternalFlags;
import io.rollout.io.GhostObjectsArchive;
import io.rollout.io.ObjectsArchive;
import io.rollout.logging.Logging;
import io.rollout.networking.HttpClientFactory;
import io.rollout.networking.NotificationListener;
import io.rollout.networking.URLBuilder;
import io.rollout.networking.URLInfo;
import io.rollout.networking.URLInfoProvider;
import okhttp3.Response;
import io.rollout.properties.CustomPropertiesRepository;
import io.rollout.properties.roxx.PropertiesExtensions;
import io.rollout.remoteconfiguration.RemoteConfigurationBase;
import io.rollout.remoteconfiguration.RemoteConfigurationRepository;
import io.rollout.remoteconfiguration.RemoteConfigurationSetter;
import io.rollout.reporting.DeviceProperties;
import io.rollout.roxx.Parser;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class Client {
    /**
     * Shared with ExperimentsExtensions in the constructor and exposed through
     * getTargetGroupLinkArchiver.
     */
    private final TargetGroupLinkArchiver targetGroupLinkArchiver;

    DeviceProperties deviceProperties;
    Settings settings;
    private ConfigurationFetcher configurationFetcher;
    protected FeatureFlagsRepository featureFlagsRepository;
    protected FeatureFlagsSetter featureFlagsSetter;
    private CustomPropertiesRepository customPropertiesRepository;
    private RemoteConfigurationRepository remoteVariablesRepository;
    private RemoteConfigurationSetter remoteConfigurationSetter;

    ConfigurationFetchedHandler configurationFetchedHandler;

    private URL roxyURL;
    private TargetGroupsRepository targetGroupsRepository;
    private Parser parser;
    private PropertiesExtensions propertiesExtensions;
    private ExperimentsExtensions experimentsExtensions;
    private URLBuilder urlBuilder;
    private BUID buid;
    private ProxyCreator proxyCreator;
    /**
     * Absent until the first successful fetch; configuration() returns whatever the latest
     * onFetched stored.
     */
    private Optional<Configuration> optionalConfiguration = Optional.absent();
    private Analytics analytics;
    /**
     * Each fetch that setup queues runs on this one thread, in submission order; push-triggered
     * fetches call fetch(true) directly instead.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    InternalFlags internalFlags;
    NotificationListener notificationListener;
    /**
     * Time of the last fetch that passed the throttle check; read and written only inside
     * synchronized (this) in fetch.
     */
    private long lastFetchTimeMillis;
    /**
     * Guards the check-and-replace of notificationListener, because fetch callbacks can reach
     * setNotificationListener concurrently.
     */
    Object lock = new Object();

    public TargetGroupLinkArchiver getTargetGroupLinkArchiver() {
        return targetGroupLinkArchiver;
    }

    public Client(DeviceProperties deviceProperties,
                  BUID buid,
                  Settings roxSettings,
                  ConfigurationFetcher configurationFetcher,
                  FeatureFlagsRepository featureFlagsRepository,
                  CustomPropertiesRepository customPropertiesRepository,
                  RemoteConfigurationRepository remoteVariablesRepository,
                  ConfigurationFetchedHandler configurationFetchedHandler, TargetGroupLinkArchiver targetGroupLinkArchiver,
                  Pubsub<BaseVariant> variantPubsub, Pubsub<RemoteConfigurationBase> remoteConfigurationPubsub,
                  ImpressionNotifier impressionNotifier, URL url,
                  Analytics analytics, ProxyCreator proxyCreator) {
        this.buid = buid;
        this.deviceProperties = deviceProperties;
        this.settings = roxSettings;
        this.urlBuilder =
                new URLBuilder(buid, deviceProperties, roxSettings.getRolloutEnvironment());
        this.configurationFetcher = configurationFetcher;
        this.customPropertiesRepository = customPropertiesRepository;
        this.configurationFetchedHandler = configurationFetchedHandler;

        this.roxyURL = url;
        this.proxyCreator = proxyCreator;

        this.targetGroupsRepository = new TargetGroupsRepository();
        this.featureFlagsRepository = featureFlagsRepository;
        this.parser = new Parser();
        this.targetGroupLinkArchiver = targetGroupLinkArchiver;
        this.analytics = analytics;

        String writableCachePath = this.settings.getWritableCachePath();
        // With no writable cache path, overrides go to a GhostObjectsArchive instead of an
        // ObjectsArchive named "io.rollout.overrides" under that path.
        FlagOverrides overrides =
                new FlagOverrides(writableCachePath != null ?
                        new ObjectsArchive("io.rollout.overrides", writableCachePath) :
                        new GhostObjectsArchive(),
                        featureFlagsRepository);
        this.internalFlags =  new InternalFlags();
        // The merged notifier is told whether a roxy URL was given (roxyURL != null) along with
        // the device properties, analytics and custom properties.
        this.featureFlagsSetter =
                new FeatureFlagsSetter(this.featureFlagsRepository, overrides, parser, variantPubsub,
                        new MergedImpressionNotifier(impressionNotifier, this.deviceProperties,analytics, this.internalFlags, roxyURL != null, this.customPropertiesRepository));
        // InternalFlags is wired to the setter only after the setter exists, because the setter's
        // impression notifier already holds this same InternalFlags instance.
        this.internalFlags.setFeatureFlagsSetter(this.featureFlagsSetter);

        this.propertiesExtensions = new PropertiesExtensions(parser, this.customPropertiesRepository);
        // Extends the shared parser with custom-property support so that later flag evaluations
        // can use it.
        this.propertiesExtensions.extend();

        this.experimentsExtensions =
                new ExperimentsExtensions(parser, targetGroupsRepository, this.targetGroupLinkArchiver,
                        this.featureFlagsRepository, this.featureFlagsSetter);
        this.experimentsExtensions.extend();

        // Starts with an empty experiment list so flags have defined state before any
        // configuration arrives.
        this.featureFlagsSetter.setForExperiments(new ArrayList<>());
        // Zero means the throttle can never block the first fetch.
        lastFetchTimeMillis = 0;

        this.remoteVariablesRepository = remoteVariablesRepository;
        this.remoteConfigurationSetter = new RemoteConfigurationSetter(remoteVariablesRepository, parser, remoteConfigurationPubsub);
    }

    public Future<Void> setup(boolean fireImpression) {
        if (fireImpression) {
            // When impressions are requested, flags and remote configurations in every namespace
            // (null) are unfrozen UntilLaunch before the fetch is queued.
            unfreeze(null, Freeze.UntilLaunch);
        }
        // Exceptions from fetch are logged and swallowed, so the returned Future completes
        // normally even when setup fails.
        return this.executor.submit(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    fetch(false);
                } catch (Exception e) {
                    Logging.getLogger().error("Error on sdk setup. ", e);
                }
                return null;
            }
        });

    }

    final void fetch(boolean inAppRequest) {
        // Example: with a throttle of 60 and a last fetch at 1,000,000 ms, a call at 1,030,000 ms
        // is skipped because it is below 1,060,000, while a call at 1,060,000 ms proceeds and
        // becomes the new timestamp.
        long throttleInSeconds = internalFlags.getNumber("rox.internal.throttleFetchInSeconds");

        // Push-triggered fetches (inAppRequest true) bypass the throttle unless
        // rox.internal.considerThrottleInPush is enabled; a throttle of zero or less disables it
        // entirely.
        if (throttleInSeconds > 0 && (!inAppRequest || internalFlags.isEnabled("rox.internal.considerThrottleInPush"))) {
            synchronized (this) {
                long currentTime = System.currentTimeMillis();
                if (currentTime < (lastFetchTimeMillis + (throttleInSeconds * 1000))) {
                    Logging.getLogger().debug("Skipping fetch - kill switch");
                    return;
                }
                // The timestamp is recorded before the request is sent, so a fetch that later
                // fails still counts against the throttle window.
                this.lastFetchTimeMillis = currentTime;
            }
        }

        // The first attempt always asks for the cache-backed URL; onFailure may later fall back to
        // the non-cache URL.
        URLInfo originalInfo = getUrlInfo(true ,null);

        // if we already have custom roxy URL we skip
        if (originalInfo.isRoxyMode()) {
            // In roxy mode there is no original or proxy info to fall back on.
            fetch(originalInfo, null, null);
            return;
        }

        URLInfo mainInfo = originalInfo;
        URLInfo proxyInfo = null;
        if (proxyCreator != null) {
            try {
                // The proxy creator receives the full URL with query parameters, the path without
                // its first slash and the device's distinct id.
                URL originalUrl = configurationFetcher.createGetUrlWithParams(originalInfo).url();
                String distinctId = originalInfo.getParameters().get(DeviceProperties.PropertyType.DISTINCT_ID.toString());
                // Example: a path of "/abc/def" becomes "abc/def".
                String relativePath = originalInfo.getPath().replaceFirst("/", "");
                String proxyUrl = proxyCreator.onProxyCreation(originalUrl.toString(),
                        relativePath, distinctId);
                proxyInfo = getUrlInfo(true ,new URL(proxyUrl));
                mainInfo = proxyInfo;
            } catch (Exception err) {
                Logging.getLogger().error("Could not build Proxy url. ", err);
            }
        }

        fetch(mainInfo, originalInfo, proxyInfo);
    }


    /**
     * mainInfo is requested first; originalInfo and proxyInfo are passed along so that a retry
     * from onFailure keeps the same fallback data.
     */
    final void fetch(final URLInfo mainInfo, final URLInfo originalInfo, final URLInfo proxyInfo) {
        this.configurationFetcher.fetch(mainInfo, originalInfo, proxyInfo, new ConfigurationFetcher.Handler() {

            @Override
            public void onFetched(Configuration configuration,
                                  boolean hasChanges, FetcherStatus status) {
                optionalConfiguration = Optional.of(configuration);

                if (optionalConfiguration.isPresent()) {
                    // Target groups are set before experiments, and remote variables last, all
                    // from the configuration just stored.
                    targetGroupsRepository.setTargetGroups(Client.this.optionalConfiguration.get().getTargetGroups());
                }
                if (optionalConfiguration.isPresent()) {
                    featureFlagsSetter.setForExperiments(Client.this.optionalConfiguration.get().getExperiments());
                }
                if (optionalConfiguration.isPresent()) {
                    remoteConfigurationSetter.setForRemoteVariables(Client.this.optionalConfiguration.get().getRemoteVariables());
                }

                // Push updates are re-evaluated after every successful fetch, since the new
                // configuration can change rox.internal.pushUpdates.
                Client.this.setNotificationListener();

                if (configurationFetchedHandler != null) {
                    // The handler gets the fetch status, the configuration's signed date and the
                    // change flag, with no error.
                    FetcherResults results = new FetcherResults(status, configuration.getSignedDate(), hasChanges, null);
                    configurationFetchedHandler.onConfigurationFetched(results);
                }
            }

            @Override
            public void onError(Throwable error, FetcherError fetcherError) {
                Logging.getLogger().error("Failed to get configuration from: " + mainInfo.getUrl().toString(), error);
                 onFetchError(fetcherError);
            }

            @Override
            public void onFailure(Response response, FetcherError fetcherError) {
                // A missing roxy configuration is only logged; the handler is not notified.
                if (mainInfo.isRoxyMode()) {
                    Logging.getLogger().debug("Configuration does not exist in Roxy URL. response: " + response.toString());
                    return;
                }

                // A 403 or 404 for the cache-backed URL triggers one retry with a non-cache URL.
                // That retry's info is not from cache, so another 403/404 falls through to
                // onFetchError instead of looping.
                if (mainInfo.isFromCache() && (response.code() == 403 || response.code() == 404)) {
                    Logging.getLogger().debug("Configuration does not exist in S3. response: " + response.toString());
                    URLInfo originalUrlInfo = getUrlInfo(false, null);
                    fetch(originalUrlInfo, originalInfo, proxyInfo);
                    return;
                }
                Logging.getLogger().debug("Failed to get configuration from Server. response: " + response.toString());
                onFetchError(fetcherError);
            }
        });
    }

    private void setNotificationListener(){
        try {
            // Exceptions raised while building or closing the listener are caught below and logged
            // as warnings, so they do not reach onFetched; the configuration handler is still
            // notified afterwards.
            synchronized (lock) {
                // if push update feature flag is on
                if (internalFlags.isEnabled("rox.internal.pushUpdates")) {
                    // and push was not initialized or its connection is closed
                    if (notificationListener == null || notificationListener.isConnectionClosed()) {
                        notificationListener = null;
                        Logging.getLogger().debug("Push Updates are set on");
                        HttpClientFactory httpClientFactory = new HttpClientFactory();
                        notificationListener = new NotificationListener(httpClientFactory.pushClient(), settings.getRolloutEnvironment(),
                                settings);
                        // Each "changed" event runs an in-app fetch, which is throttled only when
                        // rox.internal.considerThrottleInPush is on.
                        notificationListener.on("changed", new NotificationListener.EventCallback() {
                            @Override
                            public void call(Object eventData) {
                                Logging.getLogger().debug("Got push notification. Starting in-app fetch");
                                fetch(true);
                            }
                        });
                    }
                } else {
                    // Turning the flag off closes and drops any existing listener, so a later
                    // re-enable creates a fresh one.
                    if (notificationListener != null) {
                        Logging.getLogger().debug("Push Updates are set off");
                        notificationListener.close();
                        notificationListener = null;
                    }
                }
            }
        } catch (Exception e) {
            Logging.getLogger().warn("Error initializing push notificationListener", e);
        }
    }


    /**
     * Reports a failed fetch with status ErrorFetchedFailed, no signed date and no changes;
     * nothing is reported when no handler is set.
     */
    final void onFetchError(FetcherError fetcherError) {
        if (configurationFetchedHandler != null) {
            FetcherResults results = new FetcherResults(FetcherStatus.ErrorFetchedFailed, null, false, fetcherError);
            configurationFetchedHandler.onConfigurationFetched(results);
        }
    }

    /**
     * A new URLInfoProvider is built on each call; fullUrl replaces the default location when a
     * proxy URL is given, and null otherwise.
     */
    final URLInfo getUrlInfo(boolean isFromCache, URL fullUrl) {
        URLInfoProvider urlInfoProvider = new URLInfoProvider(deviceProperties);
        return urlInfoProvider.forProduction(urlBuilder, isFromCache, this.roxyURL, fullUrl);
    }

    public Collection<BaseVariant> getFlags(String nameSpace) { return this.featureFlagsRepository.getFlagsForNamespace(nameSpace); }
    public Collection<RemoteConfigurationBase> getRemoteConfigurations(String nameSpace) { return this.remoteVariablesRepository.getRemoteVariablesForNamespace(nameSpace);}

    public void unfreeze() {
        unfreeze(null);
    }
    public void unfreeze(String nameSpace) {
        unfreeze(nameSpace, Freeze.UntilLaunch);
    }
    /**
     * The flags and remote configurations of the namespace are unfrozen with the same Freeze
     * level, flags first.
     */
    public void unfreeze(String nameSpace, Freeze freeze) {
        this.featureFlagsSetter.unfreezeFlags(this.getFlags(nameSpace), freeze);
        this.remoteConfigurationSetter.unfreeze(this.getRemoteConfigurations(nameSpace), freeze);
    }

    public Optional<Configuration> configuration() {
        return optionalConfiguration;
    }


    public FlagOverrides getOverrides() {
        return this.featureFlagsSetter.getOverrides();
    }
}
