package com.galdarix.uhome.usdk.api;

/**
 * The error of a call and the data it gives.
 */
public class CallResult<T> {
    private uSDKErrorConst error;
    private T data;

    public uSDKErrorConst getError() {
        return error;
    }

    public void setError(uSDKErrorConst error) {
        this.error = error;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
