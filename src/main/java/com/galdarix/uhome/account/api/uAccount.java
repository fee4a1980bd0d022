/*
 * Entry point for custom cloud requests: sendCustomRequest builds a ReqModel from a CustomReqInfo,
 * adds the token and the JSON content type to its headers, and hands it to the one
 * AccountHttpRequest owned by the lazily created singleton.
 */
package com.galdarix.uhome.account.api;

import android.content.Context;

import com.galdarix.uhome.account.api.interfaces.IAccountListener;
import com.galdarix.uhome.account.model.ReqModel;
import com.galdarix.uhome.account.request.AccountHttpRequest;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The account layer's entry: requests to the cloud services with the user's token.
 */
public class uAccount {
    private final AccountHttpRequest request = new AccountHttpRequest();

    public static uAccount getSingleInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final uAccount instance = new uAccount();
    }

    /**
     * A JSON POST of the request's body, with its headers and the token as accessToken.
     */
    public void sendCustomRequest(Context context, CustomReqInfo info, IAccountListener listener) {
        // A fresh map, so the additions below leave the caller's header map unchanged.
        Map<String, String> headers = new HashMap<String, String>();
        if (info.getHeaders() != null) {
            headers.putAll(info.getHeaders());
        }
        if (info.getToken() != null) {
            headers.put("accessToken", info.getToken());
        }
        // Put last, so it replaces any Content-Type the caller gave.
        headers.put("Content-Type", "application/json;charset=UTF-8");
        ReqModel model = new ReqModel();
        model.setUrl(info.getUrl());
        model.setHeaders(headers);
        // A body map {"a": 1} becomes the text {"a":1}; a missing body is sent as {}.
        model.setBodys(info.getBody() == null ? "{}" : new JSONObject(info.getBody()).toString());
        model.setTimeout(info.getTimeout());
        request.httpsPost(model, listener);
    }
}
