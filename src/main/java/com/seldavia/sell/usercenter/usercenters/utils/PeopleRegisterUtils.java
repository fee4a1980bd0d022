/*
 * Sends a service-provider registration as an SMS quick login. PeopleRegister forwards phoneNumber
 * as the username, smsCode as the password, and uhome_client_id and loginCallBack to
 * UserCenterUtils.userqQuickLogin.
 */
package com.seldavia.sell.usercenter.usercenters.utils;

import android.content.Context;

import com.seldavia.test.commonlibrary.CallBack.LoginCallBack;

/**
 * @Description: 服务商注册登录
 */
public class PeopleRegisterUtils {

    public static void PeopleRegister(Context context,String name,String gongmao,String fuwushang,String uhome_client_id,String phoneNumber,String smsCode,LoginCallBack loginCallBack){

        UserCenterUtils.userqQuickLogin(context,phoneNumber,smsCode,uhome_client_id,loginCallBack);
    }

}
