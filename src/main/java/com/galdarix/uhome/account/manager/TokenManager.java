/*
 * Holds one access token in a lazily created singleton; the field is volatile, so a token set on
 * one thread is seen by readers on other threads.
 */
package com.galdarix.uhome.account.manager;

/**
 * The access token that the account cloud last handed out.
 */
public class TokenManager {
    private volatile String accessToken;

    public static TokenManager getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final TokenManager instance = new TokenManager();
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
