/*
 * Sends account requests through c instances and turns each reply into calls on an
 * IAccountListener. Each public method builds a callback and reads url, headers and, except for
 * GET, the body from the ReqModel. It then picks an instance by the model's timeout: 0 uses the
 * one built with 60 seconds, 15 the one built with 15 seconds, and any other value a new one made
 * for that call. The string-reply handlers share one decision path: empty body, HTTP 403, retCode
 * 00000, or another retCode. Only the POST path stores the accessToken header in TokenManager.
 */
package com.galdarix.uhome.account.request;

import com.galdarix.library.net.http.c;
import com.galdarix.library.net.http.d;
import com.galdarix.library.common.log.Logger;
import com.galdarix.library.json.JsonParser;
import com.galdarix.uhome.account.api.interfaces.IAccountListener;
import com.galdarix.uhome.account.api.interfaces.IRequest;
import com.galdarix.uhome.account.manager.TokenManager;
import com.galdarix.uhome.account.model.ReqModel;
import com.galdarix.uhome.account.model.RespCommonModel;
import com.galdarix.uhome.account.model.RespModel;
import com.galdarix.uhome.account.util.ObjectUtil;

import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Response;

/**
 * Both c fields are built once per AccountHttpRequest and reused by every request whose timeout is
 * 0 or 15.
 */
public class AccountHttpRequest implements IRequest {
    /**
     * Built with c.a(60, SECONDS) and selected when the model's timeout is 0.
     */
    private c clientLongTimeout;
    /**
     * Built with c.a(15, SECONDS) and selected only when the model's timeout is exactly 15.
     */
    private c clientShortTimeout;

    public AccountHttpRequest() {
        clientLongTimeout = c.a(60, TimeUnit.SECONDS); // 长超时时间
        clientShortTimeout = c.a(15, TimeUnit.SECONDS); // 短超时时间
    }

    @Override
    public void httpsPost(ReqModel model, final IAccountListener uiListener) {
        d callback = new d() {
            @Override
            public void a(Response response, Exception e) {
                Logger.debug("http onError:" + e.getMessage());
                RespCommonModel respModel = new RespCommonModel();
                // A SocketTimeoutException wrapped as the cause maps to -10004. Every other
                // exception maps to -10000 with its message as retInfo. Both cases go to
                // onHttpError, not onResponseFailed.
                if (e != null && e.getCause() != null && e.getCause() instanceof SocketTimeoutException) {
                    respModel.setRetCode("-10004");
                    respModel.setRetInfo("无网络连接或网络连接超时");
                    uiListener.onHttpError(respModel);
                } else {
                    respModel.setRetCode("-10000");
                    respModel.setRetInfo(e == null ? "网络错误" : e.getMessage());
                    uiListener.onHttpError(respModel);
                }
            }

            @Override
            public void a(Response response, String result) {
                // A null or empty body is reported through onResponseFailed with -10002, not
                // through onHttpError.
                if (result != null && !result.equals("")) {
                    Logger.debug("response:" + result);

                    RespModel respModel = JsonParser.fromJson(result, RespModel.class);
                    // retCode is captured before the remap below, so the 00000 check further down
                    // compares against the server's original code.
                    String retCode = respModel.getRetCode();
                    if ("B00002-22100".equals(retCode)) {
                        respModel.setRetCode("B00002-00002");
                    }

                    // When response.code() returns 403, failure is reported with retCode and retInfo
                    // read from the body.
                    if (response != null && 403 == response.code()) {
                        // A 403 status ends handling here, before the token header is read or the
                        // retCode is checked.
                        RespCommonModel respCommon = new RespCommonModel();
                        try {
                            // The body is parsed again as a JSONObject. If retCode or retInfo is
                            // missing, getString throws, the catch leaves the remaining fields
                            // unset, and the partly filled model is still passed on. For example,
                            // {"retCode":"X"} yields retCode X with retInfo unset.
                            JSONObject body = new JSONObject(result);
                            respCommon.setRetCode(body.getString("retCode"));
                            respCommon.setRetInfo(body.getString("retInfo"));
                        } catch (JSONException e) {
                        }
                        uiListener.onResponseFailed(respCommon);
                        return;
                    }

                    if (response != null) {
                        // Looks up the header named accessToken. A null or empty value is still
                        // set on the model but is not stored in TokenManager.
                        String token = response.headers().get("accessToken");
                        respModel.setAccessToken(token);
                        if (!ObjectUtil.isEmpty(token)) {
                            Logger.debug("set token:" + token);
                            // Only POST replies update the shared TokenManager token; the DELETE
                            // and GET handlers read the header without storing it.
                            TokenManager.getInstance().setAccessToken(token);
                        }
                    }
                    // Success passes the raw body string, so parsing is left to the listener.
                    if ("00000".equals(retCode)) {
                        uiListener.onResponseSuccess(result);
                    } else {
                        // Uses the same fill-from-body step as the 403 branch, so a non-00000 code
                        // and a 403 reach onResponseFailed in the same form.
                        RespCommonModel failedResp = new RespCommonModel();
                        try {
                            JSONObject body = new JSONObject(result);
                            failedResp.setRetCode(body.getString("retCode"));
                            failedResp.setRetInfo(body.getString("retInfo"));
                        } catch (JSONException e) {
                        }
                        uiListener.onResponseFailed(failedResp);
                    }
                } else {
                    RespCommonModel respModel = new RespCommonModel();
                    respModel.setRetCode("-10002");
                    respModel.setRetInfo("云平台应答数据异常");
                    uiListener.onResponseFailed(respModel);
                }
            }
        };
        String url = model.getUrl();
        String json = model.getBodys();
        Map<String, String> headers = model.getHeaders();
        Logger.debug("bodys:" + json);
        Logger.debug("headers:" + headers);
        long timeout = model.getTimeout();
        // A timeout of 0 selects the 60-second field and 15 selects the 15-second field. Any other
        // value, such as 30, creates a new c with c.a(30, SECONDS) for this request only, and it
        // is not kept.
        if (timeout == 0) {
            clientLongTimeout.a(url, headers, json, callback);
        } else if (timeout == 15) {
            clientShortTimeout.a(url, headers, json, callback);
        } else {
            c clientCommon = c.a(timeout, TimeUnit.SECONDS);
            clientCommon.a(url, headers, json, callback);
        }
    }

    /**
     * Handles replies like httpsPost except that the accessToken header is never saved to
     * TokenManager. It calls b rather than a on the chosen c instance.
     */
    @Override
    public void httpsDelete(ReqModel model, final IAccountListener uiListener) {
        d callback = new d() {
            @Override
            public void a(Response response, Exception e) {
            	Logger.debug("http onError:" + e.getMessage());
                RespCommonModel respModel = new RespCommonModel();
                // There is no separate null check on the cause here, but instanceof already yields
                // false for null, so the mapping matches the other handlers.
                if (e != null && e.getCause() instanceof SocketTimeoutException) {
                    respModel.setRetCode("-10004");
                    respModel.setRetInfo("无网络连接或网络连接超时");
                    uiListener.onHttpError(respModel);
                } else {
                    respModel.setRetCode("-10000");
                    respModel.setRetInfo(e == null ? "网络错误" : e.getMessage());
                    uiListener.onHttpError(respModel);
                }

            }

            @Override
            public void a(Response response, String result) {
                if (result != null && !result.equals("")) {
                    Logger.debug("response:" + result);
                    RespModel respModel = JsonParser.fromJson(result, RespModel.class);
                    String retCode = respModel.getRetCode();
                    if ("B00002-22100".equals(retCode)) {
                        respModel.setRetCode("B00002-00002");
                    }

                    // As in httpsPost, a 403 reports the body's retCode and retInfo and skips the
                    // header and retCode steps.
                    if (response != null && 403 == response.code()) {
                        RespCommonModel respCommon = new RespCommonModel();
                        try {
                            JSONObject body = new JSONObject(result);
                            respCommon.setRetCode(body.getString("retCode"));
                            respCommon.setRetInfo(body.getString("retInfo"));
                        } catch (JSONException e) {
                        }
                        uiListener.onResponseFailed(respCommon);
                        return;
                    }
                    if (response != null) {
                        String newToken = response.headers().get("accessToken");
                        respModel.setAccessToken(newToken);
                    }
                    // Success hands over the raw body; any other retCode goes to onResponseFailed
                    // with fields copied from the body.
                    if ("00000".equals(retCode)) {
                        uiListener.onResponseSuccess(result);
                    } else {
                        RespCommonModel failedResp = new RespCommonModel();
                        try {
                            JSONObject body = new JSONObject(result);
                            failedResp.setRetCode(body.getString("retCode"));
                            failedResp.setRetInfo(body.getString("retInfo"));
                        } catch (JSONException e) {
                        }
                        uiListener.onResponseFailed(failedResp);
                    }
                } else {
                    RespCommonModel respModel = new RespCommonModel();
                    respModel.setRetCode("-10002");
                    respModel.setRetInfo("云平台应答数据异常");
                    uiListener.onResponseFailed(respModel);
                }

            }
        };
        String url = model.getUrl();
        String json = model.getBodys();
        Map<String, String> headers = model.getHeaders();
        // Uses the same timeout-based choice as httpsPost, passing url, headers, body and callback
        // to b.
        long timeout = model.getTimeout();
        if (timeout == 0) {
            clientLongTimeout.b(url, headers, json, callback);
        } else if (timeout == 15) {
            clientShortTimeout.b(url, headers, json, callback);
        } else {
            c clientCommon = c.a(timeout, TimeUnit.SECONDS);
            clientCommon.b(url, headers, json, callback);
        }
    }

    /**
     * GET has no body: the model's body is never read, and each c call takes only url, headers and
     * callback.
     */
    @Override
    public void httpsGet(ReqModel model, final IAccountListener uiListener) {
        d callback = new d() {
            @Override
            public void a(Response response, Exception e) {
            	Logger.debug("http onError:" + e.getMessage());
                RespCommonModel respModel = new RespCommonModel();
                // Maps errors the same way as httpsPost: a timeout cause gives -10004, anything
                // else gives -10000.
                if (e != null && e.getCause() != null && e.getCause() instanceof SocketTimeoutException) {
                    respModel.setRetCode("-10004");
                    respModel.setRetInfo("无网络连接或网络连接超时");
                    uiListener.onHttpError(respModel);
                } else {
                    respModel.setRetCode("-10000");
                    respModel.setRetInfo(e == null ? "网络错误" : e.getMessage());
                    uiListener.onHttpError(respModel);
                }

            }

            @Override
            public void a(Response response, String result) {
                if (result != null && !result.equals("")) {
                	Logger.debug("response:" + result);
                    RespModel respModel = JsonParser.fromJson(result, RespModel.class);
                    String retCode = respModel.getRetCode();
                    if ("B00002-22100".equals(retCode)) {
                        respModel.setRetCode("B00002-00002");
                    }

                    // A 403 is handled as in the other string handlers, before any header is read.
                    if (response != null && 403 == response.code()) {
                        RespCommonModel respCommon = new RespCommonModel();
                        try {
                            JSONObject body = new JSONObject(result);
                            respCommon.setRetCode(body.getString("retCode"));
                            respCommon.setRetInfo(body.getString("retInfo"));
                        } catch (JSONException e) {
                        }
                        uiListener.onResponseFailed(respCommon);
                        return;
                    }
                    if (response != null) {
                        String newToken = response.headers().get("accessToken");
                        respModel.setAccessToken(newToken);
                    }
                    if ("00000".equals(retCode)) {
                        uiListener.onResponseSuccess(result);
                    } else {
                        RespCommonModel failedResp = new RespCommonModel();
                        try {
                            JSONObject body = new JSONObject(result);
                            failedResp.setRetCode(body.getString("retCode"));
                            failedResp.setRetInfo(body.getString("retInfo"));
                        } catch (JSONException e) {
                        }
                        uiListener.onResponseFailed(failedResp);
                    }
                } else {
                    RespCommonModel respModel = new RespCommonModel();
                    respModel.setRetCode("-10002");
                    respModel.setRetInfo("云平台应答数据异常");
                    uiListener.onResponseFailed(respModel);
                }

            }
        };
        String url = model.getUrl();
        Map<String, String> headers = model.getHeaders();
        Logger.debug("url:"+url); 
        // The choice matches the other methods. The fallback reads model.getTimeout() again, which
        // is the same value as timeout.
        long timeout = model.getTimeout();
        if (timeout == 0) {
            clientLongTimeout.a(url, headers, callback);
        } else if (timeout == 15) {
            clientShortTimeout.a(url, headers, callback);
        } else {
            c clientCommon = c.a(model.getTimeout(), TimeUnit.SECONDS);
            clientCommon.a(url, headers, callback);
        }
    }

	/**
	 * Sends url, headers and body like httpsPost but with a com.galdarix.library.b.a.a callback.
	 * Its reply handler receives bytes and skips the empty-body, 403 and retCode checks.
	 */
	@Override
	public void sendRequestPic(ReqModel model, final IAccountListener uiListener) {

		com.galdarix.library.b.a.a callback = new com.galdarix.library.b.a.a() {

			@Override
            public void a(Response response, Exception e) {
                RespCommonModel respModel = new RespCommonModel();
                // Error mapping is the same as in the other handlers, without the debug log.
                if (e != null && e.getCause() != null && e.getCause() instanceof SocketTimeoutException) {
                    respModel.setRetCode("-10004");
                    respModel.setRetInfo("无网络连接或网络连接超时");
                    uiListener.onHttpError(respModel);
                } else {
                    respModel.setRetCode("-10000");
                    respModel.setRetInfo(e == null ? "网络错误" : e.getMessage());
                    uiListener.onHttpError(respModel);
                }
            }

			@Override
			public void a(Response response, byte[] bytes) {
				
					// The bytes go to onResponseSuccess unchanged, whatever the HTTP status. A
					// zero-length array is passed on as well.
					Logger.debug("byte length:" + bytes.length);
					uiListener.onResponseSuccess(bytes);
				
            }

		};

		
        String url = model.getUrl();
        String json = model.getBodys();
        Map<String, String> headers = model.getHeaders();
       
        // Picks the c instance by timeout as httpsPost does and calls a with the body and this
        // byte callback.
        long timeout = model.getTimeout();
        if (timeout == 0) {
            clientLongTimeout.a(url, headers, json, callback);
        } else if (timeout == 15) {
            clientShortTimeout.a(url, headers, json, callback);
        } else {
            c clientCommon = c.a(model.getTimeout(), TimeUnit.SECONDS);
            clientCommon.a(url, headers, json, callback);
        }
		
	}



}
