/* Stand-in for okhttputils' request builder (see OkHttpUtils). */
package com.lzy.okhttputils.request;

import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.AbsCallback;
import com.lzy.okhttputils.model.HttpParams;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.Response;

public abstract class BaseRequest<R extends BaseRequest<R>> {
    protected final String url;
    protected final Headers.Builder headers = new Headers.Builder();
    protected final HttpParams params = new HttpParams();

    BaseRequest(String url) {
        this.url = url;
    }

    @SuppressWarnings("unchecked")
    public R headers(String key, String value) {
        headers.set(key, value);
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R params(Map<String, String> map) {
        params.getParams().putAll(map);
        return (R) this;
    }

    public R params(HttpParams httpParams) {
        return params(httpParams.getParams());
    }

    protected abstract Request build(Request.Builder builder);

    /**
     * Sends the request. Every reply that the callback can parse reaches onSuccess, whatever its
     * status; a failed call or parse reaches onError, with a null response when none came.
     */
    public <T> void execute(final AbsCallback<T> callback) {
        // Only this request's own headers and params go out, whereas okhttputils also adds the
        // common headers and params set on it for every request.
        Request request = build(new Request.Builder().url(url).headers(headers.build()));
        OkHttpUtils.getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                OkHttpUtils.deliver(() -> callback.onError(call, null, e));
            }

            @Override
            public void onResponse(final Call call, final Response response) {
                try {
                    final T result = callback.parseNetworkResponse(response);
                    OkHttpUtils.deliver(() -> callback.onSuccess(result, call, response));
                } catch (final Exception e) {
                    OkHttpUtils.deliver(() -> callback.onError(call, response, e));
                } finally {
                    response.close();
                }
            }
        });
    }
}
