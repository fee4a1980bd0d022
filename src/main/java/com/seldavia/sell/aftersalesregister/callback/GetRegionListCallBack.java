/*
 * Parses an HTTP response into a RegionModel with Gson, logging the raw body at error level first.
 * Success does nothing here, and errors fall through to the base callback.
 */
package com.seldavia.sell.aftersalesregister.callback;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lzy.okhttputils.callback.AbsCallback;
import com.seldavia.sell.aftersalesregister.beans.RegionModel;

import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.Response;

public abstract class GetRegionListCallBack extends AbsCallback<RegionModel> {

    @Override
    public RegionModel parseNetworkResponse(Response response) throws Exception {
        String body = response.body().string();
        // The log uses the string already read, because the response stream itself can only be
        // consumed once and parsing still needs the same text.
        Log.e("----", "parseNetworkResponse: " + body);
        Gson gson = new Gson();
        Type tp = new TypeToken<RegionModel>() {
        }.getType();
        return gson.fromJson(body, tp);
    }

    @Override
    public void onSuccess(RegionModel regionModel, Call call, Response response) {

    }

    @Override
    public void onError(Call call, Response response, Exception e) {
        super.onError(call, response, e);
    }
}
