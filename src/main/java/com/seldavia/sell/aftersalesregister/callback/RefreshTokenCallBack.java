/*
 * Converts an HTTP response into a RefreshTokenModel by reading the full body as a string and
 * deserializing it with Gson. The success override is empty, and error handling defers to
 * AbsCallback.
 */
package com.seldavia.sell.aftersalesregister.callback;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lzy.okhttputils.callback.AbsCallback;
import com.seldavia.sell.aftersalesregister.beans.RefreshTokenModel;

import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.Response;

public abstract class RefreshTokenCallBack extends AbsCallback<RefreshTokenModel> {

    @Override
    public RefreshTokenModel parseNetworkResponse(Response response) throws Exception {
        String body = response.body().string();
        Gson gson = new Gson();
        Type tp = new TypeToken<RefreshTokenModel>() {}.getType();
        return gson.fromJson(body, tp);
    }

    @Override
    public void onSuccess(RefreshTokenModel model, Call call, Response response) {

    }

    @Override
    public void onError(Call call, Response response, Exception e) {
        super.onError(call, response, e);
    }
}
