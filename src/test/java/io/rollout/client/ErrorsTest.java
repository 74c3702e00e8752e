/*
 * Checks that each kind of failed fetch is reported as an error result and leaves the applied flag
 * and the cached configuration untouched. It also checks that a corrupted payload is posted to an
 * error collector with the current buid. One good signed configuration is applied first, and the
 * cases then change what the mock API serves, one at a time.
 */
package io.rollout.client;

import static io.rollout.client.TestSupport.*;
import static org.junit.Assert.*;

import io.rollout.configuration.CacheConfiguration;
import io.rollout.configuration.RoxContainer;
import io.rollout.flags.BaseVariant;
import io.rollout.io.ObjectsArchive;

import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;

public class ErrorsTest {
    public static class Container implements RoxContainer {
        public final BaseVariant flag = new BaseVariant("default", null, Freeze.None);
    }

    @Test
    public void eachFetchErrorIsReportedAndNothingApplied() throws Exception {
        startApi();
        // Port 0 lets the server take any free port, and every report gets an empty 200 response.
        MockWebServer collector = server(0, new QueueDispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse();
            }
        });
        // Points error reports at the collector before setup.
        System.setProperty("rox.errors.url", collector.url("/errors").toString());
        String cachePath = Files.createTempDirectory("rox").toString();
        String good = signed(payload(new String[][]{{"e", "'good'", "t.flag"}}, new String[0][], new String[0][]), new Date());
        serve(good);
        Container container = new Container();
        Core.register("t", container);
        Core.setup(settings(cachePath, false, false), options(null, 60), device(), null, null).get();
        assertEquals(FetcherStatus.AppliedFromNetwork, nextResult().getFetcherStatus());

        String bad = payload(new String[][]{{"e", "'bad'", "t.flag"}}, new String[0][], new String[0][]);
        Object[][] cases = {
                {wrapped(bad, new JSONObject(good).getString("signature"), new Date()), FetcherError.SignatureVerificationError},
                {signed(bad.replace(KEY, "other-app"), new Date()), FetcherError.SignatureVerificationError},
                {"{\"data\": ", FetcherError.CorruptedJson},
                {null, FetcherError.NetworkError},
                {"no server", FetcherError.NetworkError}};
        for (Object[] c : cases) {
            if (c[0] == null) {
                // A 500 status is expected to give NetworkError.
                configuration = new MockResponse().setResponseCode(500);
            } else if (c[0].equals("no server")) {
                // Port 1 has no listener. proxyBase stays changed, since this is the last case.
                proxyBase = "http://127.0.0.1:1/";
            } else {
                serve((String) c[0]);
            }
            Core.fetch();
            FetcherResults result = nextResult();
            assertEquals(FetcherStatus.ErrorFetchedFailed, result.getFetcherStatus());
            assertEquals(c[1], result.getErrorDetails());
            // Neither the flag nor the disk cache changes after any failure.
            assertEquals("good", container.flag.getValue(null));
            assertEquals(good, new CacheConfiguration(new ObjectsArchive("io.rollout.configuration", cachePath)).load().getString());
        }

        boolean reported = false;
        // Reads reports until one carries the parse-failure message and the current buid, or five
        // seconds pass with none.
        for (RecordedRequest report; !reported && (report = collector.takeRequest(5, TimeUnit.SECONDS)) != null; ) {
            JSONObject body = new JSONObject(report.getBody().readUtf8());
            reported = body.getString("message").equals("Failed to parse JSON configuration")
                    && body.getString("buid").equals(Core.getInstance().getBuid().toString());
        }
        assertTrue(reported);
    }
}
