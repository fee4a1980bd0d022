/*
 * Shows a network test screen for the connected Wi-Fi, runs the WiFiMohooSDK check and hands its
 * result on. onCreate reads the SSID and the bindErr extra, initView looks up the views, and
 * bindData starts a spinner and chains five row animations so that each row appears after the
 * previous one ends. The listener is registered and the check started only when the last row's
 * animation ends. Progress events tick off rows. The final result is stored in
 * NetPara.wifiCheckResult before NetResultActivity is started with failReason, bindId and bindErr,
 * and this screen then finishes.
 */
package com.seldavia.sell.workorder.activitys;

import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.prirarix.mohoosdklite.WiFiMohooSDK;
import cn.com.prirarix.mohoosdklite.WiFiMohooSDKListener;
import cn.com.prirarix.mohoosdklite.common.WifiCheckResult;
import cn.com.prirarix.mohoosdklite.common.WifiCheckSummary;

import com.seldavia.sell.workorder.NetPara;
import com.seldavia.sell.workorder.R;
import com.seldavia.test.commonlibrary.BaseActivity;
import com.umeng.analytics.MobclickAgent;

/**
 * @Description: 网络测试页面
 */
public class NetCheckActivity extends BaseActivity {

    private ImageView rotationImg;
    private ImageView back;
    private TextView wifiIdTv;
    private TextView errContent;
    private String wifiId;
    /**
     * Tick icons, set in onSyncProgress as each check step reports its end.
     */
    private ImageView singalCheckImg, stepPingImg, stepWebImg, stepSpeedImg;
    /**
     * Rows revealed one by one by the animation chain in bindData, with errLayout first.
     */
    private LinearLayout singalCheckLayout,stepPingLayout,stepWebLayout,stepSpeedLayout,errLayout;


    private int ZXING_REQUEST_CODE = 100;// 二维码回调接收代码
    private String TAG = NetCheckActivity.class.getSimpleName();
    int i = 1;
    /**
     * onCreate overwrites this before bindData shows it, so only the extra's value is displayed;
     * it is null when the extra is absent.
     */
    private String bindErr = "请联系开发人员解决：张三 13800000000";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_order_list);

        // Read before bindData, which displays it; it is later forwarded to NetResultActivity.
        bindErr = getIntent().getStringExtra("bindErr");
        //获取当前连接wifi进行网络检测
        WifiManager wifiMgr = (WifiManager) getSystemService(WIFI_SERVICE);
        wifiMgr.getWifiState();
        // getSSID is shown as returned, and Android wraps a UTF-8 network name in double quotes.
        WifiInfo info = wifiMgr.getConnectionInfo();
        wifiId = info != null ? info.getSSID() : null;

        // Order matters: wifiId must be read before initView writes it into wifiIdTv, and initView
        // must run before bindData uses the views it looks up.
        initView();
        bindData();
    }

    private void bindData() {

        errContent.setText(bindErr);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // 图像旋转动画
        Animation circle_anim = AnimationUtils.loadAnimation(this, R.anim.iamge_roration_set);
        LinearInterpolator interpolator = new LinearInterpolator();//设置属性 匀速
        circle_anim.setInterpolator(interpolator);
        if (circle_anim != null) {
            //页面加载后立即开始启动动画
            rotationImg.startAnimation(circle_anim);
        }

        // 检测项依次出现的动画
        final Animation pingAnim = AnimationUtils.loadAnimation(this, R.anim.check_result_anim);
        // Each row gets its own Animation instance, so each listener fires only for the end of its
        // own row.
        final Animation errAnim = AnimationUtils.loadAnimation(this, R.anim.check_result_anim);
        final Animation webAnim = AnimationUtils.loadAnimation(this, R.anim.check_result_anim);
        final Animation speedAnim = AnimationUtils.loadAnimation(this, R.anim.check_result_anim);
        final Animation signalAnim = AnimationUtils.loadAnimation(this, R.anim.check_result_anim);

        // errAnim drives the first row; the remaining rows use pingAnim, webAnim, speedAnim and
        // signalAnim in that order.
        errLayout.setVisibility(View.VISIBLE);
        errLayout.setAnimation(errAnim);
        // Each row is made VISIBLE before its animation is attached, so it appears as its
        // animation starts rather than all at once.
        errAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // setAnimation only attaches the animation; it plays the next time the row is
                // drawn, which the visibility change triggers.
                stepPingLayout.setVisibility(View.VISIBLE);
                stepPingLayout.setAnimation(pingAnim);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        pingAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                stepWebLayout.setVisibility(View.VISIBLE);
                stepWebLayout.setAnimation(webAnim);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        webAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                stepSpeedLayout.setVisibility(View.VISIBLE);
                stepSpeedLayout.setAnimation(speedAnim);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        speedAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                singalCheckLayout.setVisibility(View.VISIBLE);
                singalCheckLayout.setAnimation(signalAnim);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        signalAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            // The SDK check is deferred until the last row has appeared; if the screen is closed
            // before then, no check runs.
            @Override
            public void onAnimationEnd(Animation animation) {
                // 注册检测回调

                WiFiMohooSDKListener mohooSDKListener = new MyLocationListener();
                // Registered before startCheckWifi so the progress and result events from this
                // check reach MyLocationListener.
                WiFiMohooSDK.registerListener(mohooSDKListener);
                // 开始检测网络
                WiFiMohooSDK.startCheckWifi(NetCheckActivity.this, new WebView(NetCheckActivity.this));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private void initView() {

        rotationImg = (ImageView) findViewById(R.id.rotation_img);
        back = (ImageView) findViewById(R.id.back);
        wifiIdTv = (TextView) findViewById(R.id.wifiId);
        errContent = (TextView) findViewById(R.id.err_content);
        wifiIdTv.setText(wifiId);

        singalCheckImg = (ImageView) findViewById(R.id.singal_check_img);
        stepPingImg = (ImageView) findViewById(R.id.step_ping_img);
        stepWebImg = (ImageView) findViewById(R.id.step_web_img);
        stepSpeedImg = (ImageView) findViewById(R.id.step_speed_img);

        singalCheckLayout = (LinearLayout) findViewById(R.id.singal_check_layout);
        stepPingLayout = (LinearLayout) findViewById(R.id.step_ping_layout);
        stepWebLayout = (LinearLayout) findViewById(R.id.step_web_layout);
        stepSpeedLayout = (LinearLayout) findViewById(R.id.step_speed_layout);
        errLayout = (LinearLayout) findViewById(R.id.err_layout);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause so MobclickAgent tracks this page under the class name
        // held in TAG.
        MobclickAgent.onPageStart(TAG); //统计页面
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 网络检测回调监听
     */
    private class MyLocationListener implements WiFiMohooSDKListener {
        /**
         * The result is stored in NetPara because NetResultActivity reads it from there, not from
         * the intent; failReason and bindId are copied from this activity's own intent extras.
         */
        @Override
        public void onReceiveResult(String result, WifiCheckResult wifiCheckResult) {
            //检测结果反馈
            Log.e("Mohoo result", result);

            NetPara.wifiCheckResult = wifiCheckResult;
            Intent intent = new Intent(NetCheckActivity.this,NetResultActivity.class);
            Log.e(TAG, "onReceiveResult: " + getIntent().getStringExtra("failReason") + ":" + getIntent().getStringExtra("bindId"));
            intent.putExtra("failReason", getIntent().getStringExtra("failReason"));
            intent.putExtra("bindId", getIntent().getStringExtra("bindId"));
            intent.putExtra("bindErr", bindErr);
            startActivity(intent);
            // Finishing here takes the test screen off the back stack, so back from the result
            // screen skips it.
            finish();
        }

        @Override
        public void onSyncProgress(String progress, WifiCheckSummary wifiCheckSummary) {
            //检测项变化反馈
            Log.e("Mohoo progress", progress);
            // Progress strings are compared exactly. For example, STEP_SIGNAL_CHECK_END, without
            // the EXP_ prefix, ticks the signal row and EXP_STEP_PING_END ticks the ping row; any
            // other string is only logged.
            if ("STEP_SIGNAL_CHECK_END".equals(progress)) {
                singalCheckImg.setImageResource(R.mipmap.duigou_ceshi);
            } else if ("EXP_STEP_PING_END".equals(progress)) {
                stepPingImg.setImageResource(R.mipmap.duigou_ceshi);
            } else if ("EXP_STEP_WEB_END".equals(progress)) {
                stepWebImg.setImageResource(R.mipmap.duigou_ceshi);
            } else if ("EXP_STEP_SPEED_END".equals(progress)) {
                stepSpeedImg.setImageResource(R.mipmap.duigou_ceshi);
            }
        }
    }
}
