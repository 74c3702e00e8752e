package io.rollout.client;

import io.rollout.analytics.Analytics;
import io.rollout.analytics.AnalyticsFactory;
import io.rollout.configuration.BUID;
import io.rollout.configuration.CacheConfiguration;
import io.rollout.configuration.CachedConfigurationLoader;
import io.rollout.configuration.ConfigurationComparator;
import io.rollout.configuration.ConfigurationFactory;
import io.rollout.configuration.ConfigurationFetcher;
import io.rollout.configuration.DisabledCacheConfiguration;
import io.rollout.configuration.EmbeddedCacheConfiguration;
import io.rollout.configuration.Register;
import io.rollout.configuration.RoxContainer;
import io.rollout.context.Context;
import io.rollout.events.Pubsub;
import io.rollout.experiments.TargetGroupLinkArchiver;
import io.rollout.flags.BaseVariant;
import io.rollout.flags.FeatureFlagsRepository;
import io.rollout.io.ObjectsArchive;
import io.rollout.logging.Logging;
import io.rollout.networking.HttpClientFactory;
import okhttp3.OkHttpClient;
import io.rollout.properties.CustomPropertiesRepository;
import io.rollout.properties.CustomProperty;
import io.rollout.properties.CustomPropertyGenerator;
import io.rollout.properties.CustomPropertyGeneratorWithContext;
import io.rollout.remoteconfiguration.RemoteConfigurationBase;
import io.rollout.remoteconfiguration.RemoteConfigurationRepository;
import io.rollout.reporting.DeviceProperties;
import io.rollout.reporting.ErrorReporter;
import io.rollout.security.SignatureVerifier;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Core of Rollout client
 */
public class Core {

    /**
     * Singleton instance for Core class.
     */
    private static Core instance;
    /**
     * Null until setup has run.
     */
    public static Core getInstance() { return instance; }

    private DeviceProperties deviceProperties;
    private OptionsBase options;
    private Settings settings;
    private BUID buid;

    /**
     * Static fields initialise in textual order. The pubsubs must stay above the repositories that
     * take them, and the repositories above register, or those constructors receive null.
     */
    private static Pubsub<BaseVariant> variantsPubsub = new Pubsub<BaseVariant>();
    private static Pubsub<RemoteConfigurationBase> remoteConfigurationPubsub = new Pubsub<RemoteConfigurationBase>();

    private static Context context;

    /**
     * Repositories are static and exist before setup, so register, the custom property setters and
     * dynamicAPI work without an instance.
     */
    private static FeatureFlagsRepository featureFlagsRepository =
            new FeatureFlagsRepository(variantsPubsub);
    private static RemoteConfigurationRepository remoteConfigurationRepository =
            new RemoteConfigurationRepository(remoteConfigurationPubsub);

    private static CustomPropertiesRepository customPropertiesRepository = new CustomPropertiesRepository();
    /**
     * Holds the periodic fetch. It is started only when settings ask for periodic fetches.
     */
    private final ScheduledExecutorService scheduledExecutor = Executors.newScheduledThreadPool(1);

    private static Register register = new Register(featureFlagsRepository, remoteConfigurationRepository);

    /**
     * Assigned by the Core constructor. It stays null until setup is called.
     */
    protected static Client client;

    /**
     * Initializes Rollout
     *
     * @param settings You should initialize your settings with your Rollout application key.
     * @return a future that completes when the setup has finished
     */
    public static Future<Void> setup(final Settings settings, final OptionsBase options, DeviceProperties deviceProperties, TargetGroupLinkArchiver targetGroupLinkArchiver, EmbeddedCacheConfiguration cacheConfiguration) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        if (instance != null) {
            Future<Void> done = executor.submit(new Callable<Void>() {
                @Override
                public Void call() { return null; }
            });
            executor.shutdown();
            return done;
        }

        // instance is assigned before the task is queued, because the task reads its fields.
        instance = new Core(settings, options, deviceProperties, targetGroupLinkArchiver, cacheConfiguration);
        Future<Void> done = executor.submit(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    // Blocks this task until the first fetch finishes, so periodic scheduling
                    // starts only after it.
                    client.setup(true).get();
                    Logging.getLogger().debug(
                            "Rox setup using lib:" + instance.deviceProperties.getLibVersion() +
                            " api:" + instance.deviceProperties.getApiVersion());

                    if (instance.settings.shouldPerformPeriodicFetch()) {
                        // The default is 60 seconds when options is null.
                        long fetchIntervalInSeconds = OptionsBase.FETCH_INTERVAL_DEFAULT_SEC;
                        if (instance.options != null) {
                            fetchIntervalInSeconds = instance.options.getFetchIntervalInSeconds();
                        }
                        // The first run is one interval after scheduling, e.g. 60 gives runs at 60
                        // s, 120 s and so on. Core.fetch catches its own exceptions, which matters
                        // because a run that throws would cancel the remaining runs. A zero or
                        // negative interval makes this call throw, and that lands in the catch
                        // below.
                        instance.scheduledExecutor.scheduleAtFixedRate(new Runnable()
                        {
                            public void run()
                            {
                                fetch();
                            }
                        }, fetchIntervalInSeconds, fetchIntervalInSeconds,TimeUnit.SECONDS);
                    }
                } catch (Throwable throwable) {
                    Logging.getLogger().error("Failed to initialize Rollout SDK", throwable);
                }
                return null;
            }
        });
        executor.shutdown();
        return done;
    }

    public BUID getBuid() {
        return buid;
    }

    public Client getClient() {
        return client;
    }

    private Core(Settings settings, OptionsBase options, DeviceProperties deviceProperties,
                 TargetGroupLinkArchiver targetGroupLinkArchiver, EmbeddedCacheConfiguration cacheConfiguration) {

        this.options = options;
        this.settings = settings;
        this.deviceProperties = deviceProperties;
        // BUID is built from the shared static repositories and pubsubs.
        this.buid = new BUID(this.deviceProperties,
                featureFlagsRepository,
                customPropertiesRepository,
                remoteConfigurationRepository,
                settings,
                variantsPubsub,
                remoteConfigurationPubsub);

        SignatureVerifier verifier = new SignatureVerifier();
        // With caching disabled, nothing is loaded from cache. Otherwise the loader is whatever
        // getNewer returns when comparing the disk archive "io.rollout.configuration" with the
        // embedded configuration.
        CachedConfigurationLoader cacheConfigurationLoader =
                settings.isCachingDisabled() ?
                        new DisabledCacheConfiguration() :
                        new ConfigurationComparator(
                                new CacheConfiguration(
                                        new ObjectsArchive("io.rollout.configuration",
                                                settings.getWritableCachePath())),
                                cacheConfiguration).getNewer();
        ConfigurationFactory configurationFactory =
                new ConfigurationFactory(verifier, settings.getRoxKey());
        HttpClientFactory httpClientFactory = new HttpClientFactory();
        OkHttpClient httpClient = httpClientFactory.configurationFetcherClient();
        OkHttpClient bugsnagClient = httpClientFactory.bugsnagClient();

        ErrorReporter errorReporter = new ErrorReporter(bugsnagClient, this.deviceProperties, this.buid);
        ConfigurationFetcher configurationFetcher = new ConfigurationFetcher(this.deviceProperties, this.buid,
                configurationFactory, cacheConfigurationLoader, httpClient, errorReporter
        );

        // Needs this.deviceProperties and settings, so it must stay after they are assigned.
        addCustomProperties();

        AnalyticsFactory analyticsFactory = new AnalyticsFactory(Logging.getLogger(), settings, this.deviceProperties);
        Analytics analytics = analyticsFactory.createAnalytics();

        // options is dereferenced here, so it must be non-null when Core is constructed.
        Core.client = new Client(this.deviceProperties,
                this.buid,
                settings,
                configurationFetcher,
                featureFlagsRepository,
                customPropertiesRepository,
                remoteConfigurationRepository,
                options.getConfigurationFetchedHandler(),
                targetGroupLinkArchiver,
                variantsPubsub,
                remoteConfigurationPubsub,
                options.getImpressionNotifier(),
                options.getRoxyURL(),
                analytics,
                options.getProxyCreator());
    }

    /**
     * Adds the three rox.internal properties: real platform, the PLATFORM device property, and the
     * Rox key.
     */
    public void addCustomProperties() {
        customPropertiesRepository.addCustomProperty(
                new CustomProperty<>(
                        "rox.internal.realPlatform",
                        CustomProperty.Type.STRING,
                        this.deviceProperties.getOriginalPlatform()));

        customPropertiesRepository.addCustomProperty(
                new CustomProperty<>(
                        "rox.internal.customPlatform",
                        CustomProperty.Type.STRING,
                        this.deviceProperties.getAllProperties().get(DeviceProperties.PropertyType.PLATFORM.toString())));

        customPropertiesRepository.addCustomProperty(
                new CustomProperty<>(
                        "rox.internal.appKey",
                        CustomProperty.Type.STRING,
                        settings.getRoxKey()));
    }

    /**
     * Does nothing before setup. Calling it after reset restores the internal properties that
     * reset removed.
     */
    public static void addCoreCustomProperties() {
        Core core = Core.getInstance();
        if(core != null){
            core.addCustomProperties();
        }
    }

    /**
     * Fetch configuration from the server.
     */
    public static void fetch(){
        try {
            // Blocks the caller until the fetch finishes and does not unfreeze. Before setup,
            // getInstance() is null, and the resulting exception is caught and logged like any
            // fetch error.
            Core.getInstance().getClient().setup(false).get();
        }catch (Exception e){
            Logging.getLogger().error("Error on fetch. ", e);
        }
    }

    /**
     * Register rox containers to fetch their feature flags / remote variables.
     *
     * @param containerNamespace A string that represents your container namespace
     * @param container A container object that contains your flags / variables
     */
    public static void register(String containerNamespace, RoxContainer container) {
        // Works before setup, since register is static.
        register.handleContainer(containerNamespace, container);
    }

    /**
     * Resets all custom properties and deletes the existing containers.
     */
    public static void reset() {
        // Clears every custom property, including the rox.internal ones added by
        // addCustomProperties.
        register.clearAllContainers();
        Core.getCustomPropertiesRepository().clearAll();
    }

    /**
     * Sets custom string property for targeting
     *
     * @param key the name of the property
     * @param value the string of the property
     */
    public static void setCustomStringProperty(String key, final String value) {
        // The value is captured once, and the generator returns it unchanged on every call.
        setCustomComputedStringProperty(key, new CustomPropertyGenerator<String>() {

            @Override
            public String generateProperty() {
                return value;
            }
        });
    }

    /**
     * Sets a computed custom string property
     *
     * @param key the name of the property
     * @param generator a generator for the string property
     */
    public static void setCustomComputedStringProperty(String key, CustomPropertyGenerator<String> generator) {
        // Stored as a STRING property under key.
        customPropertiesRepository.addCustomProperty(new CustomProperty<>(
                key, CustomProperty.Type.STRING, generator));
    }

    /**
     * Sets a computed custom string property
     *
     * @param key the name of the property
     * @param generatorWithContext a generatorWithContext for the string property
     */
    public static void setCustomComputedStringProperty(String key, CustomPropertyGeneratorWithContext<String> generatorWithContext) {
        customPropertiesRepository.addCustomProperty(new CustomProperty<>(
                key, CustomProperty.Type.STRING, generatorWithContext));
    }

    /**
     * Sets custom semver property for targeting
     *
     * @param key the name of the property
     * @param value the semver string of the property
     */
    public static void setCustomSemverProperty(String key, final String value) {
        // Wraps a fixed semver string in a generator.
        setCustomComputedSemverProperty(key, new CustomPropertyGenerator<String>() {

            @Override
            public String generateProperty() {
                return value;
            }
        });
    }

    /**
     * Sets a computed custom semver property
     *
     * @param key the name of the property
     * @param generator a generator for the semver string property
     */
    public static void setCustomComputedSemverProperty(String key, CustomPropertyGenerator<String> generator) {
        // Stored as SEMVER, not STRING, so the value is compared as a version.
        customPropertiesRepository.addCustomProperty(new CustomProperty<>(
                key, CustomProperty.Type.SEMVER, generator));
    }

    /**
     * Sets a computed custom semver property
     *
     * @param key the name of the property
     * @param generatorWithContext a generatorWithContext for the semver string property
     */
    public static void setCustomComputedSemverProperty(String key, CustomPropertyGeneratorWithContext<String> generatorWithContext) {
        customPropertiesRepository.addCustomProperty(new CustomProperty<>(
                key, CustomProperty.Type.SEMVER, generatorWithContext));
    }

    /**
     * Sets custom boolean property for targeting
     *
     * @param key the name of the property
     * @param value the boolean of the property
     */
    public static void setCustomBooleanProperty(String key, final boolean value) {
        // Wraps a fixed boolean in a generator.
        setCustomComputedBooleanProperty(key, new CustomPropertyGenerator<Boolean>() {

            @Override
            public Boolean generateProperty() {
                return value;
            }
        });
    }

    /**
     * Sets a computed custom boolean property
     *
     * @param key the name of the property
     * @param generator a generator for the boolean property
     */
    public static void setCustomComputedBooleanProperty(String key, CustomPropertyGenerator<Boolean> generator) {
        customPropertiesRepository.addCustomProperty(new CustomProperty<>(
                key, CustomProperty.Type.BOOL, generator));
    }

    /**
     * Sets a computed custom boolean property
     *
     * @param key the name of the property
     * @param generatorWithContext a generatorWithContext for the boolean property
     */
    public static void setCustomComputedBooleanProperty(String key, CustomPropertyGeneratorWithContext<Boolean> generatorWithContext) {
        customPropertiesRepository.addCustomProperty(new CustomProperty<>(
                key, CustomProperty.Type.BOOL, generatorWithContext));
    }

    /**
     * Sets custom integer property for targeting
     *
     * @param key the name of the property
     * @param value the integer of the property
     */
    public static void setCustomIntegerProperty(String key, final int value) {
        // Wraps a fixed int in a generator and stores it as INT.
        setCustomComputedIntegerProperty(key, new CustomPropertyGenerator<Integer>() {
            @Override
            public Integer generateProperty() {
                return value;
            }
        });
    }

    /**
     * Sets a computed custom integer property
     *
     * @param key the name of the property
     * @param generator a generator for the integer property
     */
    public static void setCustomComputedIntegerProperty(String key, CustomPropertyGenerator<Integer> generator) {
        customPropertiesRepository.addCustomProperty(new CustomProperty<>(
                key, CustomProperty.Type.INT, generator));
    }

    /**
     * Sets a computed custom integer property
     *
     * @param key the name of the property
     * @param generatorWithContext a generatorWithContext for the integer property
     */
    public static void setCustomComputedIntegerProperty(String key, CustomPropertyGeneratorWithContext<Integer> generatorWithContext) {
        customPropertiesRepository.addCustomProperty(new CustomProperty<>(
                key, CustomProperty.Type.INT, generatorWithContext));
    }

    /**
     * Sets custom double property for targeting
     *
     * @param key the name of the property
     * @param value the double of the property
     */
    public static void setCustomDoubleProperty(String key, final double value) {
        // Wraps a fixed double in a generator and stores it as DOUBLE.
        setCustomComputedDoubleProperty(key, new CustomPropertyGenerator<Double>() {
            @Override
            public Double generateProperty() {
                return value;
            }
        });
    }

    /**
     * Sets a computed custom double property
     *
     * @param key the name of the property
     * @param generator a generator for the double property
     */
    public static void setCustomComputedDoubleProperty(String key, CustomPropertyGenerator<Double> generator) {
        customPropertiesRepository.addCustomProperty(new CustomProperty<>(
                key, CustomProperty.Type.DOUBLE, generator));
    }

    /**
     * Sets a computed custom double property
     *
     * @param key the name of the property
     * @param generatorWithContext a generatorWithContext for the double property
     */
    public static void setCustomComputedDoubleProperty(String key, CustomPropertyGeneratorWithContext<Double> generatorWithContext) {
        customPropertiesRepository.addCustomProperty(new CustomProperty<>(
                key, CustomProperty.Type.DOUBLE, generatorWithContext));
    }

    /**
     * Unfreezes the flags and remote variables.
     */
    public static void unfreeze() {
        // client is assigned only by the Core constructor, so this needs setup to have been
        // called.
        client.unfreeze();
    }

    /**
     * Returns an dynamic API, which you will be able to access your feature flags / remote variables using a string key.
     *
     * @param entitiesProvider A abstract object with the keys of your flags / variables if they are under this container
     * @return dynamic api to access flags / variables
     */
    public static DynamicAPI dynamicAPI(EntitiesProvider entitiesProvider) {
        // Built over the static repositories, so it can be used regardless of setup.
        return new DynamicAPI(featureFlagsRepository, remoteConfigurationRepository, entitiesProvider);
    }

    public static void setContext(Context context) {
        // One static context shared across the process.
        Core.context = context;
    }

    public static Context getContext() {
        return Core.context;
    }

    /**
     * variants pubsub
     */
    public static Pubsub<BaseVariant> getVariantsPubsub() {
        return variantsPubsub;
    }

    /**
     * remote configuration pubsub
     */
    public static Pubsub<RemoteConfigurationBase> getRemoteConfigurationPubsub() {
        return remoteConfigurationPubsub;
    }

    /**
     * custom properties repository
     */
    public static CustomPropertiesRepository getCustomPropertiesRepository() {
        return customPropertiesRepository;
    }
}
