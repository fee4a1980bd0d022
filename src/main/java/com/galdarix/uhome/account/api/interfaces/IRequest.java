/*
 * Account-cloud HTTPS calls, each sending one ReqModel and reporting body, server refusal or
 * network error through the given listener.
 */
package com.galdarix.uhome.account.api.interfaces;

import com.galdarix.uhome.account.model.ReqModel;

/**
 * The account cloud's HTTPS calls.
 */
public interface IRequest {
    void httpsPost(ReqModel model, IAccountListener listener);

    void httpsDelete(ReqModel model, IAccountListener listener);

    void httpsGet(ReqModel model, IAccountListener listener);

    void sendRequestPic(ReqModel model, IAccountListener listener);
}
