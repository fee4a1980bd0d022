/*
 * Runs phone-number and SMS-code login and routes the user onward. On creation it opens one
 * SharedPreferences file per stored value and jumps straight to BindedActivity if "isLogin" is
 * already true; otherwise it wires the two buttons. A successful login stores the phone number,
 * refresh token and user id, then asks whether this user is already an employee. Non-employees go
 * to ScalesMainActivity to register; existing employees get their details cached and their status
 * set to "1" before moving to BindedActivity. The code button starts a 60-step countdown driven by
 * the handler, which re-posts a message to itself every second.
 */
package com.seldavia.sell.aftersalesregister;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lzy.okhttputils.callback.StringCallback;
import com.seldavia.sell.aftersalesregister.activitys.BindedActivity;
import com.seldavia.sell.usercenter.usercenters.utils.UserCenterUtils;
import com.seldavia.test.commonlibrary.Beans.EmployeeExistModel;
import com.seldavia.test.commonlibrary.Beans.UserCenterLoginModel;
import com.seldavia.test.commonlibrary.CallBack.EmployeeIsExistCallBack;
import com.seldavia.test.commonlibrary.CallBack.LoginCallBack;
import com.seldavia.test.commonlibrary.Utils.PhoneJudge;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Describe:登录界面
 */

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    private EditText phoneNumber;
    private EditText smsCode;
    private TextView getCode;
    private Button login;
    /**
     * Value stored under "key" in every countdown message; handleMessage only acts on messages
     * carrying it.
     */
    private String COUNTDOWN = "100";
    // 短信验证码发送后的倒计时时间
    private int timeDown = 60;

    private String TAG = LoginActivity.class.getSimpleName();
    /**
     * Each of these is a separate preferences file holding a single key of the same name;
     * ScalesMainActivity opens several of the same files by name, so the file names and keys must
     * stay in step across both screens.
     */
    private SharedPreferences usertIdShare;
    private SharedPreferences uClientIdShare;
    private SharedPreferences isLoginShare;
    private SharedPreferences employeeMobileShare;
    private SharedPreferences employeeNameShare;
    private SharedPreferences regionNameShare;
    private SharedPreferences stationNameShare;
    private SharedPreferences refreshTokenShare;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logion);
        initView();
        setListener();
    }

    /**
     * 初始化View
     */
    private void initView() {


        usertIdShare = getSharedPreferences("employeeUserId", Context.MODE_PRIVATE);
        uClientIdShare = getSharedPreferences("uClientId", Context.MODE_PRIVATE);
        isLoginShare = getSharedPreferences("isLogin", Context.MODE_PRIVATE);
        employeeMobileShare = getSharedPreferences("employeeMobile", Context.MODE_PRIVATE);
        employeeNameShare = getSharedPreferences("employeeName", Context.MODE_PRIVATE);
        regionNameShare = getSharedPreferences("regionName", Context.MODE_PRIVATE);
        stationNameShare = getSharedPreferences("stationName", Context.MODE_PRIVATE);
        refreshTokenShare = getSharedPreferences("refreshToken", Context.MODE_PRIVATE);
        // A stored login skips this screen. After finish() the rest of initView and setListener
        // still run on this instance, so the view lookups below must not depend on the screen
        // staying open.
        boolean isLogin = isLoginShare.getBoolean("isLogin", false);
        if (isLogin) {

            Intent intent = new Intent(LoginActivity.this, BindedActivity.class);
            startActivity(intent);
            finish();
        }
        login = (Button) findViewById(R.id.login);
        getCode = (TextView) findViewById(R.id.get_code);
        phoneNumber = (EditText) findViewById(R.id.phone_number);
        SpannableString phoneHint = new SpannableString("请输入手机号");//定义hint的值
        // The hint is sized through a span, so it stays 14sp whatever text size the EditText
        // itself uses.
        AbsoluteSizeSpan phoneHintSize = new AbsoluteSizeSpan(14, true);//设置字体大小 true表示单位是sp
        phoneHint.setSpan(phoneHintSize, 0, phoneHint.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        phoneNumber.setHint(new SpannedString(phoneHint));



        smsCode = (EditText) findViewById(R.id.sms_code);
        SpannableString codeHint = new SpannableString("输入验证码");//定义hint的值
        AbsoluteSizeSpan codeHintSize = new AbsoluteSizeSpan(14, true);//设置字体大小 true表示单位是sp
        codeHint.setSpan(codeHintSize, 0, codeHint.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        smsCode.setHint(new SpannedString(codeHint));

    }

    /**
     * 设置监听器
     */
    private void setListener() {
        login.setOnClickListener(this);
        getCode.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Checks run in order: first the phone format, then a non-empty code, and only then the
        // request, so at most one toast is shown per tap.
        if (view.getId() == R.id.login) {
            if (!PhoneJudge.isMobileNO(phoneNumber.getText().toString())) {
                Toast.makeText(LoginActivity.this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
            } else if ("".equals(smsCode.getText().toString())) {
                Toast.makeText(LoginActivity.this, "请输入验证码", Toast.LENGTH_SHORT).show();
            } else {
                // The button text doubles as progress; every failure path below sets it back to
                // "登录".
                login.setText("登录中...");
                // The client id comes from the "uClientId" file and falls back to "" when nothing
                // has been stored there.
                UserCenterUtils.userqQuickLogin(this, phoneNumber.getText().toString(), smsCode.getText().toString(), uClientIdShare.getString("uClientId", ""),
                        new LoginCallBack() {
                            @Override
                            public void onSuccess(UserCenterLoginModel userCenterLoginModel, Call call, Response response) {
                                // Only the HTTP status is checked here; a non-success response is
                                // reported to the user as a wrong code.
                                if (response.isSuccessful()) {
                                    Log.e(TAG, "userqQuickLogin onSuccess: "+response.message()+response.isSuccessful());
                                    // The number typed here is what ScalesMainActivity later reads
                                    // from the "phoneNumber" file to send with the registration.
                                    SharedPreferences phoneNumberShare = getSharedPreferences("phoneNumber", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor edit = phoneNumberShare.edit();
                                    edit.putString("phoneNumber", phoneNumber.getText().toString());
                                    edit.commit();
                                    //存储refreshToken
                                    refreshTokenShare.edit().putString("refreshToken", userCenterLoginModel.getRefresh_token()).commit();
                                    Log.e(TAG, " userqQuickLogin onSuccess: " + userCenterLoginModel.getUhome_user_id());
                                    //先保存一下UsertId，以供后续使用

                                    usertIdShare.edit().putString("employeeUserId", userCenterLoginModel.getUhome_user_id()).commit();
                                    //再做检测是否注册此服务
                                    UserCenterUtils.employeeIsExist(LoginActivity.this, userCenterLoginModel.getUhome_user_id(), new EmployeeIsExistCallBack() {
                                        @Override
                                        public void onSuccess(EmployeeExistModel employeeExistModel, Call call, Response response) {
                                            Log.e(TAG, " employeeIsExist onSuccess: " + employeeExistModel.isSuccess());
                                            // For a user with no employee record, isLogin is set
                                            // true before registering.
                                            // ScalesMainActivity.onDestroy resets it to false
                                            // unless registration succeeded, so leaving
                                            // registration early brings this screen back on the
                                            // next launch.
                                            if (!employeeExistModel.isSuccess()) {
                                                //如果不存在此服务,去到注册界面，则只存储一下MobileShare
                                                Intent intent = new Intent(LoginActivity.this, ScalesMainActivity.class);
                                                startActivity(intent);
                                                finish();
                                                Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                                                isLoginShare.edit().putBoolean("isLogin", true).commit();
                                                employeeMobileShare.edit().putString("employeeMobile", phoneNumber.getText().toString()).commit();
                                            } else {
                                                //如果存在此服务，则获取相关信息，存储相关Share
                                                isLoginShare.getBoolean("isLogin", false);

                                                //已经存在，此时应该将其在线状态更新为1
                                                Log.e(TAG, "onSuccess: " + employeeExistModel.getData().getEmployee().getEmployeeName() + ":" + employeeExistModel.getData().getEmployee().getEmployeeMobile());
                                                // Caches the employee fields that other screens read
                                                // from these preference files.
                                                employeeNameShare.edit().putString("employeeName", employeeExistModel.getData().getEmployee().getEmployeeName()).commit();
                                                employeeMobileShare.edit().putString("employeeMobile", employeeExistModel.getData().getEmployee().getEmployeeMobile()).commit();
                                                regionNameShare.edit().putString("regionName", employeeExistModel.getData().getEmployee().getRegionName()).commit();
                                                stationNameShare.edit().putString("stationName", employeeExistModel.getData().getEmployee().getStationName()).commit();
                                                // Marks the employee online with status "1";
                                                // navigation and the isLogin flag happen only once
                                                // this request succeeds.
                                                UserCenterUtils.updateEmployeeStatus(LoginActivity.this, userCenterLoginModel.getUhome_user_id(),"1",new StringCallback() {
                                                    @Override
                                                    public void onSuccess(String s, Call call, Response response) {

                                                        Log.e(TAG, "updateEmployeeStatus onSuccess: " + s);
                                                        // BindedActivity opens and isLogin is stored only
                                                        // here, so a failed status update leaves the user on
                                                        // this screen and logged out.
                                                        Intent intent = new Intent(LoginActivity.this, BindedActivity.class);
                                                        startActivity(intent);
                                                        finish();
                                                        Log.e(TAG, "onSuccess: " + "服务兵已存在:");
                                                        //将登陆状态改为已登录
                                                        isLoginShare.edit().putBoolean("isLogin", true).commit();
                                                    }

                                                    @Override
                                                    public void onError(Call call, Response response, Exception e) {
                                                        super.onError(call, response, e);
                                                        Log.e(TAG, " updateEmployeeStatus onError: " + (response != null ? response.message() : "") + e.getMessage());

                                                        // The button is restored so the user can tap login
                                                        // again.
                                                        login.setText("登录");
                                                        Toast.makeText(LoginActivity.this, "登录失败,请重新登录", Toast.LENGTH_SHORT).show();

                                                    }
                                                });

                                            }
                                            // Runs in both branches as soon as the existence check
                                            // returns. In the existing-employee branch the status
                                            // request is still pending, and its onError later
                                            // overwrites this with "登录".
                                            login.setText("登录成功");
                                        }
                                    });
                                } else {
                                    // Wrong code case: the button goes back to "登录" so the user
                                    // can retry.
                                    Toast.makeText(LoginActivity.this, "验证码错误,请重新登录", Toast.LENGTH_SHORT).show();
                                    login.setText("登录");
                                }
                            }

                            @Override
                            public void onError(Call call, Response response, Exception e) {
                                // Transport or parse failure of the login request; the user sees
                                // the same retry message.
                                Log.e(TAG, "userqQuickLogin onError: " + e.getCause() + e.getMessage());
                                Toast.makeText(LoginActivity.this, "登录失败,请重新登录", Toast.LENGTH_SHORT).show();
                                login.setText("登录");
                            }
                        });

            }


        } else if (view.getId() == R.id.get_code) {
            //获取短信验证码
            UserCenterUtils.smsCode(this, phoneNumber.getText().toString(), new StringCallback() {
                @Override
                public void onSuccess(String s, Call call, Response response) {
                    // Only a successful send starts the countdown; a failed status shows a network
                    // toast and leaves the button active.
                    if (response.isSuccessful()) {
                        // Clears any pending countdown tick before starting a new chain so two
                        // chains never run at once. timeDown is not reset here, so the count
                        // continues from its current value.
                        handler.removeCallbacksAndMessages(null);
                        Message msg = new Message();
                        Bundle b = new Bundle();// 存放数据
                        b.putString("key", COUNTDOWN);
                        msg.setData(b);
                        handler.sendMessage(msg);
                    } else {
                        Toast.makeText(LoginActivity.this, "发送验证码失败，请检查网络", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onError(Call call, Response response, Exception e) {
                    super.onError(call, response, e);
                    Toast.makeText(LoginActivity.this, "发送验证码失败，请检查网络", Toast.LENGTH_SHORT).show();
                }
            });

        }
    }

    /**
     * Drives the code-button countdown: each accepted message updates the label once and schedules
     * the next message one second later.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Every message is expected to carry a "key" entry; only the COUNTDOWN value triggers
            // the countdown logic.
            if (msg.getData().get("key").equals(COUNTDOWN)) {
                // The button stays unclickable for the whole countdown, so new send requests
                // cannot be made until it ends.
                getCode.setClickable(false);
                getCode.setTextColor(getResources().getColor(R.color.blacks));
                // Pre-decrement means that, from 60, the labels run "59S" down to "0S" over 60
                // ticks. The next tick finds timeDown at 0 and takes the reset branch.
                if (timeDown > 0) {
                    getCode.setText((--timeDown) + "S");
                    // The posted runnable sends a fresh COUNTDOWN message back into this handler,
                    // which is what keeps the loop going.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            Message msg = new Message();
                            Bundle b = new Bundle();// 存放数据
                            b.putString("key", COUNTDOWN);
                            msg.setData(b);
                            handler.sendMessage(msg);
                        }
                    }, 1000);
                } else {
                    // End of countdown: the button is restored, queued messages are cleared, and
                    // timeDown goes back to 60 for the next send.
                    getCode.setTextColor(getResources().getColor(R.color.bg_text));
                    getCode.setClickable(true);
                    getCode.setText("获取验证码");
                    handler.removeCallbacksAndMessages(null);
                    timeDown = 60;
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Drops queued ticks so no pending runnable updates getCode after the activity is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back ends the whole process rather than just closing this screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
        // Returning false for every key, back included, means this method never reports a key as
        // handled.
        return false;
    }
}
