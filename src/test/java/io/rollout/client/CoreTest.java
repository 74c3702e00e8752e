/*
 * Drives the whole client through one setup. A mock configuration service serves a signed payload
 * with experiments, target groups and remote variables, and a mock analytics server takes
 * impression events. The shared container's flags and variables are then read under changing
 * custom properties, contexts, overrides and freezes. The tests share the static container,
 * properties and Core state, so each one restores what it changes for the tests after it.
 */
package io.rollout.client;

import static io.rollout.client.TestSupport.*;
import static org.junit.Assert.*;

import io.rollout.configuration.BUID;
import io.rollout.configuration.RoxContainer;
import io.rollout.context.Context;
import io.rollout.events.Pubsub;
import io.rollout.flags.BaseVariant;
import io.rollout.flags.FeatureFlagsRepository;
import io.rollout.flags.Impression;
import io.rollout.properties.CustomPropertiesRepository;
import io.rollout.remoteconfiguration.RemoteConfigurationBase;
import io.rollout.remoteconfiguration.RemoteConfigurationRepository;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * One Core.setup against a signed configuration, then the tests that read it. Runs in name order:
 * reset comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CoreTest {
    /**
     * Nine flags and six remote variables are registered under namespace t, so their names are
     * t.color, t.title and so on. frozen and frozenTitle are the only ones frozen until launch.
     */
    public static class Container implements RoxContainer {
        public final BaseVariant color = new BaseVariant("none", Arrays.asList("red", "blue"), Freeze.None);
        public final BaseVariant rollout = new BaseVariant("off", null, Freeze.None);
        public final BaseVariant adult = new BaseVariant("false", null, Freeze.None);
        public final BaseVariant linked = new BaseVariant("false", null, Freeze.None);
        public final BaseVariant mirror = new BaseVariant("none", null, Freeze.None);
        public final BaseVariant kinds = new BaseVariant("false", null, Freeze.None);
        public final BaseVariant region = new BaseVariant("none", null, Freeze.None);
        public final BaseVariant frozen = new BaseVariant("none", null, Freeze.UntilLaunch);
        public final BaseVariant plain = new BaseVariant("default", null, Freeze.None);
        public final RemoteConfigurationBase<String> title = new RemoteConfigurationBase<>("none", Freeze.None);
        public final RemoteConfigurationBase<Integer> count = new RemoteConfigurationBase<>(0, Freeze.None);
        public final RemoteConfigurationBase<Double> ratio = new RemoteConfigurationBase<>(0.0, Freeze.None);
        public final RemoteConfigurationBase<Boolean> enabled = new RemoteConfigurationBase<>(false, Freeze.None);
        public final RemoteConfigurationBase<String> frozenTitle = new RemoteConfigurationBase<>("none", Freeze.UntilLaunch);
        public final RemoteConfigurationBase<Integer> unset = new RemoteConfigurationBase<>(7, Freeze.None);
    }

    static final Container container = new Container();
    static final Date signedDate = new Date(1700000000000L);
    static MockWebServer analytics;
    /**
     * Read by the computed tier property. It is volatile so a write from a test thread is seen by
     * whichever thread evaluates the property.
     */
    static volatile String tier = "a";

    @BeforeClass
    public static void setUp() throws Exception {
        startApi();
        // Accepts every impression request on port 8787 with an empty 200 response.
        analytics = server(8787, new okhttp3.mockwebserver.QueueDispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse();
            }
        });
        // Each experiment row holds an id, an expression and the flag it drives. t.mirror reads
        // t.color, and rox.internal.analytics is set true, which test h relies on for analytics
        // requests.
        serve(signed(payload(new String[][]{
                {"e-color", "ifThen(eq(property('plan'), 'gold'), 'red', 'blue')", "t.color", "userId"},
                {"e-rollout", "ifThen(isInPercentage(0.5, mergeSeed('e-pct', property('userId'))), 'on', 'off')", "t.rollout"},
                {"e-adult", "isInTargetGroup('adults')", "t.adult"},
                {"e-linked", "isInTargetGroup('linked')", "t.linked"},
                {"e-mirror", "flagValue('t.color')", "t.mirror"},
                {"e-kinds", "and(and(and(eq(property('plan'), 'gold'), semverGt(property('appVersion'), '1.9.2')), property('beta')),"
                        + " and(gte(property('age'), 18), and(lt(property('score'), 3.5), eq(property('visits'), 3))))", "t.kinds"},
                {"e-region", "property('region')", "t.region"},
                {"e-frozen", "property('tier')", "t.frozen"},
                {"e-dynamic", "'yes'", "dyn.flag"},
                {"e-analytics", "true", "rox.internal.analytics"}},
                new String[][]{{"adults", "gte(property('age'), 18)"}, {"linked", "false"}},
                new String[][]{{"t.title", "'Hello'"}, {"t.count", "5"}, {"t.ratio", "2.5"}, {"t.enabled", "true"},
                        {"t.frozenTitle", "property('tier')"}, {"dyn.var", "'dynamic'"}}), signedDate));

        Core.register("t", container);
        // One property of each kind, all combined by e-kinds. The computed ones call their
        // supplier on each evaluation, so later changes to tier reach flags that are not frozen.
        Core.setCustomStringProperty("plan", "gold");
        Core.setCustomSemverProperty("appVersion", "1.10.0");
        Core.setCustomBooleanProperty("beta", true);
        Core.setCustomIntegerProperty("age", 30);
        Core.setCustomDoubleProperty("score", 2.5);
        Core.setCustomComputedIntegerProperty("visits", () -> 3);
        Core.setCustomComputedStringProperty("tier", () -> tier);
        Core.setCustomComputedStringProperty("userId", context -> (String) context.get("userId"));
        Core.setCustomComputedStringProperty("region", context -> (String) context.get("region"));
        // The fourth argument answers true only for linked. Test b expects t.linked to be true
        // although that group's own expression is false. get() waits until setup completes.
        Core.setup(settings(Files.createTempDirectory("rox").toString(), false, false), options(null, 60), device(),
                id -> id.equals("linked"), null).get();
    }

    static Context context(String key, String value) {
        // A context that knows one key and answers null for every other.
        return k -> k.equals(key) ? value : null;
    }

    @Test
    public void a_setupFetchesThroughTheCacheFallbackAndAppliesTheSignedConfiguration() throws Exception {
        // setup has already produced this first result, taken from the network with the payload's
        // signed date.
        FetcherResults result = nextResult();
        assertEquals(FetcherStatus.AppliedFromNetwork, result.getFetcherStatus());
        assertEquals(signedDate, result.getCreationDate());
        assertTrue(result.hasChanges());
        // The first API request goes to the buid path and the second to request_configuration. The
        // second carries the buid and the registered flags, properties and variables as query
        // parameters.
        assertEquals("/" + Core.getInstance().getBuid(), apiRequests.take().getPath());
        HttpUrl request = apiRequests.take().getRequestUrl();
        assertEquals("/device/request_configuration", request.encodedPath());
        assertEquals(Core.getInstance().getBuid().toString(), request.queryParameter("buid"));
        assertTrue(request.queryParameter("feature_flags").contains("\"t.color\""));
        assertTrue(request.queryParameter("custom_properties").contains("\"plan\""));
        assertTrue(request.queryParameter("remoteVariables").contains("\"t.title\""));
    }

    @Test
    public void b_registeredFlagsTakeTheirExperimentsValues() {
        // Counts only namespace t; dyn.flag is not registered until test g.
        assertEquals(9, Core.getInstance().getClient().getFlags("t").size());
        // The gold plan makes color red, age 30 places the user in adults, and mirror copies
        // color's value.
        assertEquals("red", container.color.getValue(null));
        assertEquals("true", container.adult.getValue(null));
        assertEquals("true", container.linked.getValue(null));
        assertEquals("red", container.mirror.getValue(null));
        // The percentage rollout buckets by the seed and userId, so u1 falls inside the half and
        // u2 outside.
        assertEquals("on", container.rollout.getValue(context("userId", "u1")));
        assertEquals("off", container.rollout.getValue(context("userId", "u2")));
        // plain has no experiment and keeps its default.
        assertEquals("default", container.plain.getValue(null));
    }

    @Test
    public void c_remoteVariablesTakeTheirTypes() {
        // dyn.var is outside namespace t, which leaves the six container variables.
        assertEquals(6, Core.getInstance().getClient().getRemoteConfigurations("t").size());
        assertEquals("Hello", container.title.getValue(null));
        // Each value arrives in the variable's own type. unset has no entry and keeps its default
        // of 7.
        assertEquals(Integer.valueOf(5), container.count.getValue(null));
        assertEquals(Double.valueOf(2.5), container.ratio.getValue(null));
        assertEquals(Boolean.TRUE, container.enabled.getValue(null));
        assertEquals(Integer.valueOf(7), container.unset.getValue(null));
    }

    @Test
    public void d_customPropertiesOfEachKindAndTheGlobalContextTarget() {
        // All six conditions hold: the gold plan, 1.10.0 above 1.9.2 by numeric part, beta, age
        // 30, a score of 2.5 under 3.5, and three visits.
        assertEquals("true", container.kinds.getValue(null));
        // Age 17 fails both kinds and the adults group. It is put back to 30 for later tests.
        Core.setCustomIntegerProperty("age", 17);
        assertEquals("false", container.kinds.getValue(null));
        assertEquals("false", container.adult.getValue(null));
        Core.setCustomIntegerProperty("age", 30);

        // With no context, region is null and the flag keeps none. A global context then answers,
        // and a context passed to getValue takes precedence over it.
        assertEquals("none", container.region.getValue(null));
        Core.setContext(context("region", "eu"));
        assertEquals("eu", container.region.getValue(null));
        assertEquals("us", container.region.getValue(context("region", "us")));
        // Clears the global context so later tests see no region.
        Core.setContext(null);
    }

    @Test
    public void e_frozenValuesStayUntilUnfrozen() {
        tier = "a";
        // The first read fixes frozen values, and later tier changes do not reach them.
        assertEquals("a", container.frozen.getValue(null));
        assertEquals("a", container.frozenTitle.getValue(null));
        tier = "b";
        assertEquals("a", container.frozen.getValue(null));
        assertEquals("a", container.frozenTitle.getValue(null));
        // Unfreezing another namespace leaves t's flags frozen. Core.unfreeze releases them all,
        // so the next read picks up tier b.
        Core.getInstance().getClient().unfreeze("other", Freeze.UntilLaunch);
        assertEquals("a", container.frozen.getValue(null));
        Core.unfreeze();
        assertEquals("b", container.frozen.getValue(null));
        assertEquals("b", container.frozenTitle.getValue(null));
    }

    @Test
    public void f_anOverrideWinsOverTheExperiment() {
        // An override replaces the experiment result until it is cleared.
        Core.getInstance().getClient().getOverrides().setOverride("t.color", "green");
        assertEquals("green", container.color.getValue(null));
        Core.getInstance().getClient().getOverrides().clearOverride("t.color");
        assertEquals("red", container.color.getValue(null));
    }

    @Test
    public void g_dynamicApiCreatesAndRegistersUnknownNames() {
        // The provider builds flags and variables for names not yet registered. The test expects
        // dyn.flag to end up as the one flag in namespace dyn.
        DynamicAPI api = Core.dynamicAPI(new EntitiesProvider() {
            @Override
            public BaseVariant createFlag(String defaultValue, List<String> options) {
                return new BaseVariant(defaultValue, options, Freeze.None);
            }

            @Override
            public <T> RemoteConfigurationBase<T> createRemoteConfiguration(T defaultValue) {
                return new RemoteConfigurationBase<>(defaultValue, Freeze.None);
            }
        });
        String buid = Core.getInstance().getBuid().toString();
        assertEquals("yes", api.getValue("dyn.flag", "no", Collections.<String>emptyList(), null));
        assertEquals("dynamic", api.getRemoteVariableValue("dyn.var", "none", null));
        // An already registered name keeps its experiment value, so the default no is not used.
        assertEquals("red", api.getValue("t.color", "no", null, null));
        assertEquals(1, Core.getInstance().getClient().getFlags("dyn").size());
        // Registering dyn.flag changed the flag set, and the buid changed with it.
        assertNotEquals(buid, Core.getInstance().getBuid().toString());
    }

    @Test
    public void h_flagReadsFireImpressionsAndAnalytics() throws Exception {
        // Clears impressions left by earlier reads so the polls see only the two below.
        impressions.clear();
        container.color.getValue(context("userId", "u7"));
        Impression impression = impressions.poll(5, TimeUnit.SECONDS);
        assertEquals("t.color", impression.getValue().getName());
        assertEquals("red", impression.getValue().getValue());
        assertEquals("e-color", impression.getExperiment().getIdentifier());
        container.adult.getValue(null);
        assertEquals("t.adult", impressions.poll(5, TimeUnit.SECONDS).getValue().getName());

        JSONObject color = null;
        JSONObject adult = null;
        // Reads analytics requests until both events are found or five seconds pass with none.
        // Impressions from earlier tests are skipped.
        for (RecordedRequest request; (request = analytics.takeRequest(5, TimeUnit.SECONDS)) != null && (color == null || adult == null); ) {
            assertEquals("/impression/" + KEY, request.getPath());
            JSONObject event = new JSONObject(request.getBody().readUtf8());
            if (event.getString("flag").equals("t.color") && event.getString("distinctId").equals("u7")) {
                color = event;
            } else if (event.getString("flag").equals("t.adult")) {
                adult = event;
            }
        }
        assertEquals("red", color.getString("value"));
        assertEquals("e-color", color.getString("experimentId"));
        // The adult read had no context, so the event's distinctId is expected to be device-1
        // rather than a userId.
        assertEquals("device-1", adult.getString("distinctId"));
    }

    @Test
    public void x_clearingTheFlagsAloneRecomputesTheBuid() {
        // Builds a BUID over fresh repositories, apart from Core, so only this flag set affects
        // it.
        Pubsub<BaseVariant> flagsPubsub = new Pubsub<>();
        FeatureFlagsRepository flags = new FeatureFlagsRepository(flagsPubsub);
        BUID buid = new BUID(device(), flags, new CustomPropertiesRepository(),
                new RemoteConfigurationRepository(new Pubsub<>()), settings(null, true, false), flagsPubsub, new Pubsub<>());
        String empty = buid.toString();
        flags.addFeatureFlag(new BaseVariant("off", null, Freeze.None), "a.flag");
        assertNotEquals(empty, buid.toString());
        // Clearing the repository alone must bring the buid back to its empty value.
        flags.clear();
        assertEquals(empty, buid.toString());
    }

    @Test
    public void y_aRepeatedSetupLeavesNoThreadRunning() throws Exception {
        // Threads alive before the second setup are left out. New ones named pool-, the default
        // executor naming, must each end within five seconds.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Core.setup(settings(null, true, false), options(null, 60), device(), id -> false, null).get();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("pool-")) {
                thread.join(5000);
                assertFalse(thread.isAlive());
            }
        }
    }

    @Test
    public void z_resetClearsContainersAndCustomProperties() {
        String buid = Core.getInstance().getBuid().toString();
        // reset empties flags, variables and custom properties and gives a new buid.
        // addCoreCustomProperties then restores the internal appKey property, which holds KEY.
        Core.reset();
        assertTrue(Core.getInstance().getClient().getFlags(null).isEmpty());
        assertTrue(Core.getInstance().getClient().getRemoteConfigurations(null).isEmpty());
        assertTrue(Core.getCustomPropertiesRepository().getAllProperties().isEmpty());
        assertNotEquals(buid, Core.getInstance().getBuid().toString());
        Core.addCoreCustomProperties();
        assertEquals(KEY, Core.getCustomPropertiesRepository().getCustomPropertyByName("rox.internal.appKey").getValue(null));
    }
}
