/*
 * Builds and posts the account requests used around employee sign-up: an SMS code request, a
 * password-grant token login with the SMS code as the password, employee registration, and
 * employee existence and status calls. Each method fills a HashMap or a JSON body, sets headers
 * and hands the request to OkHttpUtils with the caller's callback, so results reach the caller
 * only through that callback. Registration, existence and status all post to
 * BaseParameter.NewBaseHost and pick the operation through the "method" header. Registration also
 * reads location fields from BaseParameter and the device address from getIP.
 */
package com.seldavia.sell.usercenter.usercenters.utils;

import android.content.Context;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;
import com.seldavia.test.commonlibrary.BaseParameter.BaseParameter;
import com.seldavia.test.commonlibrary.Beans.GetSmsCodeModel;
import com.seldavia.test.commonlibrary.CallBack.EmployeeIsExistCallBack;
import com.seldavia.test.commonlibrary.CallBack.EmployeeRegisterCallBack;
import com.seldavia.test.commonlibrary.CallBack.LoginCallBack;
import com.seldavia.test.commonlibrary.Utils.PhoneJudge;
import com.seldavia.test.commonlibrary.Utils.Sign;
import com.seldavia.test.commonlibrary.Utils.SystemUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;

/**
 * @Description: 账户注册工具类, 用户账户相关的操作
 */
public class UserCenterUtils {

    private Context context;

    /**
     * Posts grant_type password over the sms connection, so the code the user received goes in the
     * password field; uhome_sign is derived from uhome_client_id by Sign.sign.
     */
    public static void userqQuickLogin(Context context,String username,String smsCode,String uhome_client_id,LoginCallBack loginCallBack){
        //登录
        HashMap<String, String> params = new HashMap<>();
        params.put("client_id", "YOUR_CLIENT_ID");
        params.put("client_secret", "YOUR_CLIENT_SECRET");
        params.put("grant_type", "password");
        params.put("connection", "sms");
        params.put("username", username);
        params.put("password", smsCode);
        params.put("type_uhome", "type_uhome_common_token");
        params.put("uhome_client_id", uhome_client_id);

        params.put("uhome_app_id", "YOUR_UHOME_APP_ID");
        params.put("uhome_sign", Sign.sign(uhome_client_id));

        // The method returns as soon as the request is queued, and loginCallBack receives the
        // response later.
        OkHttpUtils
                .post("https://account.example/oauth/token")
                .headers("Content-type", "application/x-www-form-urlencoded")
                .params(params)
                .execute(loginCallBack);
    }

    /**
     * method is sent as the "method" header, not as the address; the request always goes to
     * BaseParameter.NewBaseHost. An empty name shows a toast and returns without sending the
     * request.
     */
    public static void userRegister(Context context, String method, String regionName, String stationName, String employeeName, String employeeMobile, String employeeId, EmployeeRegisterCallBack registerCallBack) {
        // Only an exact empty string is rejected; a null employeeName passes this check and is put
        // into params.
        if ("".equals(employeeName)){
            Toast.makeText(context,"请填写姓名", Toast.LENGTH_SHORT).show();
            return;
        }

        //注册
        HashMap<String, String> params = new HashMap<>();
        params.put("regionName", regionName);
        params.put("stationName", stationName);
        params.put("employeeName", employeeName);
        params.put("employeeMobile", employeeMobile);
        params.put("employeeId",employeeId);
        // Each value is turned into text with + "", so a null from getIP is sent as the text
        // "null".
        params.put("longitude",BaseParameter.Longitudey + "");
        params.put("latitude",BaseParameter.Latitude + "");
        params.put("registerLoc",BaseParameter.bindLoc + "");
        params.put("clientIp",getIP(context) + "");
        // Joins the device brand, model and Android version from SystemUtils into one labelled
        // line.
        params.put("clientInfo","手机厂商:" + SystemUtils.getDeviceBrand() + " 手机型号:" + SystemUtils.getSystemModel() + " Android系统版本号:" + SystemUtils.getSystemVersion());

        // The v 1.0 and appKey 00001 headers are repeated on every NewBaseHost post in this class
        // and in NetResultActivity.
        OkHttpUtils
                .post(BaseParameter.NewBaseHost)
                .headers("method", method)
                .headers("Content-type", "application/x-www-form-urlencoded")
                .headers("v","1.0")
                .headers("appKey", "00001")
                .params(params)
                .execute(registerCallBack);
    }

    public static String getIP(Context context) {
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            // 遍历所用的网络接口
            while (en.hasMoreElements()) {
                // 得到每一个网络接口绑定的所有ip
                NetworkInterface nif = en.nextElement();
                Enumeration<InetAddress> inet = nif.getInetAddresses();
                // 返回第一个非回环的 IPv4 地址
                while (inet.hasMoreElements()) {
                    InetAddress ip = inet.nextElement();
                    // IPv6 addresses are skipped, so a device with only IPv6 addresses gets null.
                    if (!ip.isLoopbackAddress() && ip instanceof Inet4Address) {
                        return ip.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * 获取验证码
     *
     * @param context        上下文
     * @param username       手机号
     * @param stringCallback 回调
     */
    public static void smsCode(Context context, String username, final StringCallback stringCallback) {
        // Only a number that PhoneJudge.isMobileNO accepts is sent; otherwise a toast is shown and
        // stringCallback is never called.
        if (PhoneJudge.isMobileNO(username)) {
            GetSmsCodeModel getSmsCodeModel = new GetSmsCodeModel();
            getSmsCodeModel.setPhone_number(username);
            // The scenario is fixed to "login" for every request made through this method.
            getSmsCodeModel.setScenario("login");

            Gson gson = new Gson();
            String json = gson.toJson(getSmsCodeModel);

            // Unlike the form posts, this one sends a JSON body and a bearer token read from
            // BaseParameter.yy_access_token at call time; a null token goes out as "Bearer null".
            OkHttpUtils
                    .post("https://account.example/v2/sms-verification-code/send")
                    .headers("Content-type", "application/json")
                    .headers("Authorization", "Bearer " + BaseParameter.yy_access_token)
                    .upJson(json)//以 json 字符串形式上传参数
                    .execute(stringCallback);
        } else {
            Toast.makeText(context, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 员工状态查询
     *
     * @param context
     * @param employeeId
     * @param callback
     */
    public static void employeeIsExist(Context context, String employeeId, EmployeeIsExistCallBack callback) {

        // A null or empty employeeId sends nothing, and callback is never called.
        if (employeeId != null && !"".equals(employeeId)) {
            HashMap<String, String> params = new HashMap<>();
            params.put("employeeId", employeeId);

            OkHttpUtils
                    .post(BaseParameter.NewBaseHost)
                    .headers("method", "after-sales.employeeIsExist")
                    .headers("Content-type", "application/x-www-form-urlencoded")
                    .headers("v", "1.0")
                    .headers("appKey", "00001")
                    .params(params)
                    .execute(callback);
        }
    }

    /**
     * 变更员工注册状态
     *
     * @param context
     * @param employeeId
     * @param stringCallback
     */
    public static void updateEmployeeStatus(Context context, String employeeId, String status, StringCallback stringCallback) {

        // Uses the same guard as employeeIsExist: a null or empty employeeId sends nothing and
        // stringCallback is never called. status itself is not checked.
        if (employeeId != null && !"".equals(employeeId)) {
            HashMap<String, String> params = new HashMap<>();
            params.put("employeeId", employeeId);
            params.put("status", status);

            OkHttpUtils
                    .post(BaseParameter.NewBaseHost)
                    .headers("method", "after-sales.updateEmployeeStatus")
                    .headers("Content-type", "application/x-www-form-urlencoded")
                    .headers("v", "1.0")
                    .headers("appKey", "00001")
                    .params(params)
                    .execute(stringCallback);
        }
    }

}
