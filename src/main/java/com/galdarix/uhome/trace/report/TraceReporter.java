/*
 * Posts each non-empty event map, as a JSON object, to a fixed report URL. It uses one HttpClient,
 * created with 15 and TimeUnit.SECONDS on the first report that gets past the checks. The outcome
 * arrives in a callback and is only logged, so a true return means the post was started, not that
 * it was delivered.
 */
package com.galdarix.uhome.trace.report;

import android.content.Context;

import com.galdarix.library.common.log.Logger;
import com.galdarix.library.net.http.HttpClient;
import com.galdarix.library.net.http.StringCallback2;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;

/**
 * Sends each trace event, as a JSON object, to the SDK's trace server.
 */
public class TraceReporter {
    static final String REPORT_URL = "https://trace.example/usdk/v1/trace/report";

    private HttpClient client;

    public static TraceReporter getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final TraceReporter instance = new TraceReporter();
    }

    /**
     * False when there is no context or nothing to send; else the event is on its way.
     */
    public boolean report(Context context, HashMap<String, String> event) {
        // Nothing is sent for a null or empty event, and the client is not created.
        if (context == null || event == null || event.isEmpty()) {
            return false;
        }
        // The lock keeps two threads that report at once from each building their own client.
        synchronized (this) {
            if (client == null) {
                client = HttpClient.create(15, TimeUnit.SECONDS);
            }
        }
        // Each map entry becomes a string member; for example, an entry code=0 is sent as
        // {"code":"0"}.
        final String body = new JSONObject(event).toString();
        client.postJson(REPORT_URL, null, body, new StringCallback2() {
            @Override
            public void onFailure(Response response, Exception e) {
                Logger.warning("trace report failed: %s", e.getMessage());
            }

            @Override
            public void onSuccess(Response response, Object data) {
                Logger.debug("trace reported <%s>", data);
            }
        });
        return true;
    }
}
