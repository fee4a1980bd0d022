package com.galdarix.uhome.account.model;

import java.util.Map;

/**
 * One HTTPS request of the account layer: URL, JSON body, headers, timeout in seconds (0 for the
 * long default).
 */
public class ReqModel {
    private String url;
    private String bodys;
    private Map<String, String> headers;
    private long timeout;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getBodys() {
        return bodys;
    }

    public void setBodys(String bodys) {
        this.bodys = bodys;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }
}
