/*
 * Holds a single refresh_token string, read through its getter.
 */
package com.seldavia.sell.aftersalesregister.beans;

public class RefreshTokenModel {
    private String refresh_token;

    public String getRefresh_token() {
        return refresh_token;
    }
}
