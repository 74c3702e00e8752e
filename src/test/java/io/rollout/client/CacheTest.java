/*
 * Tests how a configuration kept on disk, an embedded one and a network fetch combine at start,
 * and how the newer of two sources is chosen. The helpers build signed one-flag configurations and
 * fill a CacheConfiguration through update, the same path a fetched response takes.
 */
package io.rollout.client;

import static io.rollout.client.TestSupport.*;
import static org.junit.Assert.*;

import io.rollout.configuration.CacheConfiguration;
import io.rollout.configuration.ConfigurationComparator;
import io.rollout.configuration.EmbeddedCacheConfiguration;
import io.rollout.configuration.RoxContainer;
import io.rollout.flags.BaseVariant;
import io.rollout.flags.FlagOverrides;
import io.rollout.io.GhostObjectsArchive;
import io.rollout.io.ObjectsArchive;
import io.rollout.networking.Response;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;

public class CacheTest {
    public static class Container implements RoxContainer {
        public final BaseVariant flag = new BaseVariant("default", null, Freeze.None);
        public final BaseVariant other = new BaseVariant("default", null, Freeze.None);
    }

    /**
     * Builds one experiment whose expression is the quoted value, so t.flag evaluates to it.
     * signedDate becomes the configuration's creation date.
     */
    static String configuration(String value, Date signedDate) throws Exception {
        return signed(payload(new String[][]{{"e", "'" + value + "'", "t.flag"}}, new String[0][], new String[0][]), signedDate);
    }

    static CacheConfiguration kept(ObjectsArchive archive, String configuration) {
        CacheConfiguration cache = new CacheConfiguration(archive);
        // A null configuration leaves the cache with nothing kept.
        if (configuration != null) {
            cache.update(new Response(200, Collections.emptyMap(), configuration.getBytes(StandardCharsets.UTF_8)));
        }
        return cache;
    }

    @Test
    public void theKeptConfigurationAndOverridesApplyOnTheNextStart() throws Exception {
        startApi();
        String cachePath = Files.createTempDirectory("rox").toString();
        Date keptDate = new Date(1700000000000L);
        // Both archives share cachePath, so the configuration and the override written here are
        // what the next Core.setup reads from disk.
        kept(new ObjectsArchive("io.rollout.configuration", cachePath), configuration("kept", keptDate));
        new FlagOverrides(new ObjectsArchive("io.rollout.overrides", cachePath), null).setOverride("t.other", "overridden");
        String network = configuration("network", new Date());
        serve(network);
        Container container = new Container();
        Core.register("t", container);

        Core.setup(settings(cachePath, false, false), options(null, 60), device(), null,
                new EmbeddedCacheConfiguration(configuration("embedded", new Date(keptDate.getTime() - 1)))).get();
        FetcherResults first = nextResult();
        assertEquals(FetcherStatus.AppliedFromLocalStorage, first.getFetcherStatus());
        // The creation date reported is the kept signed date, not the embedded one.
        assertEquals(keptDate, first.getCreationDate());
        assertFalse(first.hasChanges());
        assertEquals(FetcherStatus.AppliedFromNetwork, nextResult().getFetcherStatus());
        assertEquals("network", container.flag.getValue(null));
        assertEquals("overridden", container.other.getValue(null));
        // The network configuration has replaced the kept one on disk.
        assertEquals(network, new CacheConfiguration(new ObjectsArchive("io.rollout.configuration", cachePath)).load().getString());

        // An override set through the running client is written to the same archive, since a fresh
        // FlagOverrides over cachePath reads it back.
        Core.getInstance().getClient().getOverrides().setOverride("t.flag", "mine");
        assertEquals("mine", new FlagOverrides(new ObjectsArchive("io.rollout.overrides", cachePath), null).getOverride("t.flag"));
    }

    @Test
    public void theNewerOfKeptAndEmbeddedConfigurationIsLoaded() throws Exception {
        CacheConfiguration empty = kept(new GhostObjectsArchive(), null);
        CacheConfiguration older = kept(new GhostObjectsArchive(), configuration("older", new Date(1000)));
        CacheConfiguration newer = kept(new GhostObjectsArchive(), configuration("newer", new Date(3000)));
        EmbeddedCacheConfiguration embedded = new EmbeddedCacheConfiguration(configuration("embedded", new Date(2000)));
        // With dates 1000 < 2000 < 3000, the embedded copy beats older, loses to newer and wins
        // over an empty cache. A missing or unparsable embedded copy leaves the kept one.
        assertSame(embedded, new ConfigurationComparator(older, embedded).getNewer());
        assertSame(newer, new ConfigurationComparator(newer, embedded).getNewer());
        assertSame(embedded, new ConfigurationComparator(empty, embedded).getNewer());
        assertSame(older, new ConfigurationComparator(older, null).getNewer());
        assertSame(older, new ConfigurationComparator(older, new EmbeddedCacheConfiguration("not json")).getNewer());
    }
}
