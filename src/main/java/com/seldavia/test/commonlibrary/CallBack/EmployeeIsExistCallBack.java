/*
 * Turns a response body into EmployeeExistModel with Gson. The class is abstract, so each request
 * subclasses it and overrides onSuccess, which is empty here; onError only defers to AbsCallback.
 */
package com.seldavia.test.commonlibrary.CallBack;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lzy.okhttputils.callback.AbsCallback;
import com.seldavia.test.commonlibrary.Beans.EmployeeExistModel;

import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.Response;

public abstract class EmployeeIsExistCallBack extends AbsCallback<EmployeeExistModel> {

    @Override
    public EmployeeExistModel parseNetworkResponse(Response response) throws Exception {
        String body = response.body().string();
        Type tp = new TypeToken<EmployeeExistModel>() {}.getType();
        // fromJson throws on a body that is not JSON, and the throws clause passes that out of
        // parseNetworkResponse; an empty body gives null.
        return new Gson().fromJson(body, tp);
    }

    @Override
    public void onSuccess(EmployeeExistModel model, Call call, Response response) {

    }

    @Override
    public void onError(Call call, Response response, Exception e) {
        super.onError(call, response, e);
    }
}
