/*
 * Holds the settings of one cloud request; uAccount.sendCustomRequest turns its url, token, body,
 * headers and timeout into a ReqModel for a JSON POST.
 */
package com.galdarix.uhome.account.api;

import java.util.Map;

/**
 * A request to a cloud service made through the account layer.
 */
public class CustomReqInfo {
    private String url;
    private String token;
    /**
     * Serialized as a JSON object; a null body is sent as an empty object "{}".
     */
    private Map<String, Object> body;
    /**
     * Copied into the request's headers, where an accessToken or Content-Type entry given here is
     * overwritten by the token and the JSON content type.
     */
    private Map<String, String> headers;
    /**
     * Defaults to POST and to HTTPS until a setter changes them.
     */
    private HttpRequestType requestType = HttpRequestType.POST;
    private boolean https = true;
    private boolean notUwsType;
    private long timeout;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Map<String, Object> getBody() {
        return body;
    }

    public void setBody(Map<String, Object> body) {
        this.body = body;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public void setRequestType(HttpRequestType requestType) {
        this.requestType = requestType;
    }

    public void setHttps(boolean https) {
        this.https = https;
    }

    public void setNotUwsType(boolean notUwsType) {
        this.notUwsType = notUwsType;
    }

    /**
     * Seconds; 0 means the long default.
     */
    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }
}
