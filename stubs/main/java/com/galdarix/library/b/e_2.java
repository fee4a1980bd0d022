/*
 * Stand-in for the HTTP client library that the SDK uses under hidden names, which no registry
 * serves: only the members the SDK calls, handing on to okhttp3.
 */
package com.galdarix.library.b;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/** A call. */
public class e_2 {
    private final Call call;

    e_2(Call call) {
        this.call = call;
    }

    public boolean e() {
        return call.isCanceled();
    }

    /** Runs the call on the client's threads. */
    public void a(final f callback) {
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                callback.a(e_2.this, e);
            }

            @Override
            public void onResponse(Call c, Response response) throws IOException {
                callback.a(e_2.this, new ae(response));
            }
        });
    }

    /** Runs the call on this thread. */
    public ae b() throws IOException {
        return new ae(call.execute());
    }
}
