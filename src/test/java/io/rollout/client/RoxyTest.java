package io.rollout.client;

import static io.rollout.client.TestSupport.*;
import static org.junit.Assert.*;

import io.rollout.configuration.CacheConfiguration;
import io.rollout.configuration.RoxContainer;
import io.rollout.flags.BaseVariant;
import io.rollout.io.ObjectsArchive;
import io.rollout.networking.Response;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

public class RoxyTest {
    public static class Container implements RoxContainer {
        public final BaseVariant flag = new BaseVariant("default", null, Freeze.None);
    }

    @Test
    public void roxyServesAnUnsignedConfigurationAndDisabledCachingLoadsNothing() throws Exception {
        String cachePath = Files.createTempDirectory("rox").toString();
        String cached = signed(payload(new String[][]{{"e", "'cached'", "t.flag"}}, new String[0][], new String[0][]), new Date());
        new CacheConfiguration(new ObjectsArchive("io.rollout.configuration", cachePath))
                .update(new Response(200, Collections.emptyMap(), cached.getBytes(StandardCharsets.UTF_8)));
        MockWebServer roxy = new MockWebServer();
        roxy.enqueue(new MockResponse().setBody(wrapped(payload(new String[][]{{"e", "'roxy'", "t.flag"}},
                new String[0][], new String[0][]), null, new Date())));
        roxy.start();
        Container container = new Container();
        Core.register("t", container);

        Core.setup(settings(cachePath, true, false), options(new URL("http://127.0.0.1:" + roxy.getPort()), 60), device(), null, null).get();
        assertEquals(FetcherStatus.AppliedFromNetwork, nextResult().getFetcherStatus());
        assertEquals("roxy", container.flag.getValue(null));
        assertTrue(roxy.takeRequest(5, TimeUnit.SECONDS).getPath().startsWith("/device/request_configuration?"));
    }
}
