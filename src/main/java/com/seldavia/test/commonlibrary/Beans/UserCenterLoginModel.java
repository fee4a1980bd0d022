/*
 * Keeps refresh_token and uhome_user_id under their reply names, in snake case, so Gson fills them
 * without annotations.
 */
package com.seldavia.test.commonlibrary.Beans;

/**
 * The account server's token reply.
 */
public class UserCenterLoginModel {
    private String refresh_token;
    private String uhome_user_id;

    public String getRefresh_token() {
        return refresh_token;
    }

    public String getUhome_user_id() {
        return uhome_user_id;
    }
}
