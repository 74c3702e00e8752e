/*
 * Builds the OkHttp clients the library uses and posts JSON without blocking the caller.
 */
package io.rollout.networking;

import io.rollout.logging.Logging;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class HttpClientFactory {
    /**
     * Each call builds a new client with OkHttp's default time-outs.
     */
    public OkHttpClient configurationFetcherClient() {
        return new OkHttpClient();
    }

    public OkHttpClient bugsnagClient() {
        return new OkHttpClient();
    }

    /**
     * No read time-out: the push stream stays open while no event comes.
     */
    public OkHttpClient pushClient() {
        // A zero read time-out means no time-out in OkHttp.
        return new OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build();
    }

    /**
     * Posts json to url in the background; a failure is only logged.
     */
    public static void postJson(OkHttpClient client, final String url, JSONObject json) {
        // The body is json.toString(), sent with the application/json media type.
        Request request = new Request.Builder().url(url)
                .post(RequestBody.create(MediaType.get("application/json"), json.toString())).build();
        // enqueue returns at once and runs the call on OkHttp's dispatcher threads.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logging.getLogger().warn("Failed to post to " + url, e);
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) {
                // Closing the response releases its connection. The status code is not checked.
                response.close();
            }
        });
    }
}
