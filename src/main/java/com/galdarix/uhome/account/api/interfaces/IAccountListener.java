package com.galdarix.uhome.account.api.interfaces;

import com.galdarix.uhome.account.model.RespCommonModel;

/**
 * The outcome of an account-cloud request: the body (retCode "00000"), the server's refusal, or a
 * network error.
 */
public interface IAccountListener {
    void onResponseSuccess(Object data);

    void onResponseFailed(RespCommonModel resp);

    void onHttpError(RespCommonModel resp);
}
