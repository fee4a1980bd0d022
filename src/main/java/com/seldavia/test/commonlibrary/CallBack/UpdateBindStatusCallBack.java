/*
 * Parses the bind status reply into UpdateBindStatusModel, whose only field is success, with Gson.
 * Subclasses override the empty onSuccess, and onError defers to AbsCallback.
 */
package com.seldavia.test.commonlibrary.CallBack;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lzy.okhttputils.callback.AbsCallback;
import com.seldavia.test.commonlibrary.Beans.UpdateBindStatusModel;

import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.Response;

public abstract class UpdateBindStatusCallBack extends AbsCallback<UpdateBindStatusModel> {

    @Override
    public UpdateBindStatusModel parseNetworkResponse(Response response) throws Exception {
        // The body is read into one string before parsing, because an OkHttp body can be consumed
        // just once.
        String body = response.body().string();
        Type tp = new TypeToken<UpdateBindStatusModel>() {}.getType();
        return new Gson().fromJson(body, tp);
    }

    @Override
    public void onSuccess(UpdateBindStatusModel model, Call call, Response response) {

    }

    @Override
    public void onError(Call call, Response response, Exception e) {
        super.onError(call, response, e);
    }
}
