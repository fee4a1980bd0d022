package com.galdarix.library.net.http;

import com.galdarix.library.b.ae;

/**
 * HttpClient's callback: parseResponse runs on the client's thread, onSuccess and onFailure on
 * the main thread.
 */
public abstract class ResponseCallback<T> {

    public abstract Object parseResponse(ae response) throws Exception;

    public abstract void onFailure(ae response, Exception e);

    public abstract void onSuccess(ae response, T data);
}
