/*
 * Turns an HTTP response into a BindListModel by reading the whole body as text and handing it to
 * Gson. The success hook is empty, and errors go to the base callback's default handling.
 */
package com.seldavia.sell.aftersalesregister.callback;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lzy.okhttputils.callback.AbsCallback;
import com.seldavia.sell.aftersalesregister.beans.BindListModel;

import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.Response;

public abstract class BindListCallBack extends AbsCallback<BindListModel> {

    @Override
    public BindListModel parseNetworkResponse(Response response) throws Exception {
        // Reads the body once into a string; an OkHttp response body can't be read again after
        // this, so everything below works from this string.
        String body = response.body().string();
        Gson gson = new Gson();
        Type tp = new TypeToken<BindListModel>() {}.getType();
        return gson.fromJson(body, tp);
    }

    @Override
    public void onSuccess(BindListModel model, Call call, Response response) {

    }

    @Override
    public void onError(Call call, Response response, Exception e) {
        super.onError(call, response, e);
    }
}
