/*
 * Parses the token reply into UserCenterLoginModel with Gson, for subclasses that override the
 * empty onSuccess; onError adds nothing beyond AbsCallback.
 */
package com.seldavia.test.commonlibrary.CallBack;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lzy.okhttputils.callback.AbsCallback;
import com.seldavia.test.commonlibrary.Beans.UserCenterLoginModel;

import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.Response;

public abstract class LoginCallBack extends AbsCallback<UserCenterLoginModel> {

    @Override
    public UserCenterLoginModel parseNetworkResponse(Response response) throws Exception {
        String body = response.body().string();
        Type tp = new TypeToken<UserCenterLoginModel>() {}.getType();
        // A new Gson is built for each response; an empty body makes fromJson return null, so
        // parseNetworkResponse then returns null.
        return new Gson().fromJson(body, tp);
    }

    @Override
    public void onSuccess(UserCenterLoginModel model, Call call, Response response) {

    }

    @Override
    public void onError(Call call, Response response, Exception e) {
        super.onError(call, response, e);
    }
}
