/*
 * Turns an HTTP response into a GetwayListModel by parsing the whole body as JSON with Gson, while
 * subclasses decide what to do with the parsed model.
 */
package com.seldavia.sell.netequipment.callback;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lzy.okhttputils.callback.AbsCallback;
import com.seldavia.sell.netequipment.models.GetwayListModel;

import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.Response;

public abstract class GetwayListCallBack extends AbsCallback<GetwayListModel> {
    /**
     * Reads the body into one string, which consumes it, then Gson maps the JSON onto the model;
     * malformed JSON makes Gson throw out of this method.
     */
    @Override
    public GetwayListModel parseNetworkResponse(Response response) throws Exception {

        String s = response.body().string();
        Gson gson = new Gson();
        Type type = new TypeToken<GetwayListModel>(){}.getType();
        return gson.fromJson(s, type);
    }

    /**
     * Empty default, and since the class is abstract, subclasses override this to use the model.
     */
    @Override
    public void onSuccess(GetwayListModel model, Call call, Response response) {

    }

    @Override
    public void onError(Call call, Response response, Exception e) {
        super.onError(call, response, e);
    }
}
