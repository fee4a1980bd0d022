package com.galdarix.uhome.base.api;

/**
 * An error code together with the data of a successful call.
 */
public class ApiResult<T> {
    private ErrorConst error;
    private T data;

    public ErrorConst getError() {
        return error;
    }

    public void setError(ErrorConst error) {
        this.error = error;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
