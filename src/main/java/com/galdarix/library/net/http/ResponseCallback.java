package com.galdarix.library.net.http;

import okhttp3.Response;

/**
 * HttpClient's callback: parseResponse runs on the client's thread, onSuccess and onFailure on
 * the main thread.
 */
public abstract class ResponseCallback<T> {

    public abstract Object parseResponse(Response response) throws Exception;

    public abstract void onFailure(Response response, Exception e);

    public abstract void onSuccess(Response response, T data);
}
