/*
 * Runs one set-up as a chain of asynchronous callbacks. A Wi-Fi row click records ssid and
 * password and starts the gateway request; its success stores the first gateway and registers a
 * connectivity receiver, which starts the SDK and the SoftAP configuration, whose device id goes
 * into createBind. Every failure before the bind goes through fail, which posts a bind with status
 * 0, so each path ends in createBind and then finishes the activity. The steps list and the
 * gateway field carry state between stages, and each stage reads what the one before it set, so
 * the stages must run in this order.
 */
package com.seldavia.sell.netequipment.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galdarix.uhome.usdk.api.interfaces.IuSDKCallback;
import com.galdarix.uhome.usdk.api.interfaces.IuSDKSoftApCallback;
import com.galdarix.uhome.usdk.api.uSDKDevice;
import com.galdarix.uhome.usdk.api.uSDKDeviceManager;
import com.galdarix.uhome.usdk.api.uSDKErrorConst;
import com.galdarix.uhome.usdk.api.uSDKManager;
import com.galdarix.uhome.usdk.api.uSDKSoftApConfigInfo;
import com.lzy.okhttputils.OkHttpUtils;
import com.seldavia.sell.netequipment.R;
import com.seldavia.sell.netequipment.adapters.ProcessListAdapter;
import com.seldavia.sell.netequipment.adapters.WifiListAdapter;
import com.seldavia.sell.netequipment.callback.CreateBindCallBack;
import com.seldavia.sell.netequipment.callback.GetwayListCallBack;
import com.seldavia.sell.netequipment.models.CreateBindModel;
import com.seldavia.sell.netequipment.models.GetwayListModel;
import com.seldavia.sell.netequipment.models.ProccessListBean;
import com.seldavia.test.commonlibrary.BaseParameter.BaseParameter;
import com.seldavia.test.commonlibrary.interfaces.WifiConnectCallbackInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Sets up the scanned appliance and binds it: the user chooses the Wi-Fi that the appliance is to
 * join and types its password; then the steps run, each row ticked as it ends: the router's gateway
 * list, the appliance's SoftAP configuration through the device SDK (once the phone has joined the
 * appliance's own AP, "U-..."), and the bind on the router. Success opens BindedSuccessActivity; a
 * failed step records a failed bind and opens the Wi-Fi check.
 */
public class NetEquipmentActivity extends AppCompatActivity implements WifiListAdapter.onItemClick, WifiConnectCallbackInterface {

    private TextView tips;
    private EditText wifiPassword;
    private RecyclerView wifiList, processList;
    private ProcessListAdapter processAdapter;
    private List<ScanResult> scanResults;
    /**
     * Three rows are added on the Wi-Fi click; stepDone ticks rows 0, 1 and 2 by index as the
     * gateway, configuration and bind stages finish.
     */
    private List<ProccessListBean> steps = new ArrayList<>();
    /** The scanned code (the product's sn), the chosen Wi-Fi and its password. */
    private String code, ssid, password;
    /**
     * The first gateway of the list, set before the receiver is registered and read in
     * wifiConnectCallBack as the SoftAP main gateway.
     */
    private GetwayListModel.GatewaysBean gateway;
    /**
     * Non-null only while waiting for the appliance's AP; it is cleared once unregistered, so
     * onDestroy does not unregister it a second time.
     */
    private BroadcastReceiver wifiReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_net_equipment);
        code = getIntent().getStringExtra("result");
        tips = (TextView) findViewById(R.id.tips);
        wifiPassword = (EditText) findViewById(R.id.wifi_password);
        wifiList = (RecyclerView) findViewById(R.id.wifi_list);
        processList = (RecyclerView) findViewById(R.id.process_list);
        tips.setText("设备码：" + code + "\n选择设备要连接的Wi-Fi（先输入其密码）");
        // Uses the last results the system holds; this screen starts no new scan.
        scanResults = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).getScanResults();
        wifiList.setLayoutManager(new LinearLayoutManager(this));
        wifiList.setAdapter(new WifiListAdapter(scanResults, this));
    }

    @Override
    public void onItemClickBack(int pos) {
        // The password is read at click time, so it must be typed before a row is picked, as the
        // tips text asks.
        ssid = scanResults.get(pos).SSID;
        password = wifiPassword.getText().toString();
        steps.add(new ProccessListBean("获取网关列表", false));
        steps.add(new ProccessListBean("设备连接 " + ssid, false));
        steps.add(new ProccessListBean("创建绑定", false));
        processAdapter = new ProcessListAdapter(steps, this);
        processList.setLayoutManager(new LinearLayoutManager(this));
        processList.setAdapter(processAdapter);
        wifiPassword.setVisibility(View.GONE);
        wifiList.setVisibility(View.GONE);
        processList.setVisibility(View.VISIBLE);
        tips.setText("设备码：" + code);
        getGatewayList();
    }

    private void stepDone(int pos) {
        steps.get(pos).setState(true);
        processAdapter.refreshData(steps, pos);
    }

    private void getGatewayList() {
        OkHttpUtils.post(BaseParameter.NewBaseHost).headers("method", "after-sales.gatewayList").headers("Content-type", "application/x-www-form-urlencoded")
                .headers("v", "1.0").headers("appKey", "00001").execute(new GetwayListCallBack() {
            @Override
            public void onSuccess(GetwayListModel model, Call call, Response response) {
                // A null model, a success false reply or an empty gateway list all go to fail,
                // which records a failed bind.
                if (model == null || !model.isSuccess() || model.getData().getGateways().isEmpty()) {
                    fail("获取网关列表失败");
                    return;
                }
                // Only the first gateway is used; the rest of the list is ignored.
                gateway = model.getData().getGateways().get(0);
                stepDone(0);
                tips.setText("请将手机Wi-Fi连接设备的热点（U-开头），连接后自动配置设备");
                // Configuration waits until the user switches the phone's Wi-Fi by hand to the
                // appliance's AP.
                waitForApplianceAp();
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                super.onError(call, response, e);
                fail("获取网关列表失败");
            }
        });
    }

    /** Calls wifiConnectCallBack once the phone's Wi-Fi is on the appliance's AP. */
    private void waitForApplianceAp() {
        wifiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                WifiInfo info = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).getConnectionInfo();
                // This runs on every connectivity change. WifiInfo returns the SSID in quotes, so
                // the quotes are stripped before the prefix test: "U-AP" becomes U-AP and matches.
                // The null check ignores a broadcast delivered after the receiver has been
                // cleared.
                if (wifiReceiver != null && info != null && info.getSSID() != null && info.getSSID().replace("\"", "").startsWith("U-")) {
                    // Unregistering before configuring stops later network changes, such as the
                    // appliance's AP going away, from starting the configuration again.
                    unregisterReceiver(wifiReceiver);
                    wifiReceiver = null;
                    wifiConnectCallBack();
                }
            }
        };
        registerReceiver(wifiReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void wifiConnectCallBack() {
        tips.setText("正在配置设备…");
        // The SDK is started here, not in onCreate, and stopped in onDestroy. Configuration is
        // tried only after a RET_USDK_OK start.
        uSDKManager.getSingleInstance().startSDK(new IuSDKCallback() {
            @Override
            public void onCallback(uSDKErrorConst result) {
                if (result != uSDKErrorConst.RET_USDK_OK) {
                    fail("设备SDK启动失败：" + result);
                    return;
                }
                // Carries the Wi-Fi the user chose, not the appliance's AP that the phone is on,
                // plus the gateway domain and port from the first stage.
                uSDKSoftApConfigInfo info = new uSDKSoftApConfigInfo.Builder().routerInfo(ssid, password)
                        .mainGateway(gateway.getDomain(), gateway.getPort()).build();
                uSDKDeviceManager.getSingleInstance().configDeviceBySoftAp(info, new IuSDKSoftApCallback() {
                    // Only updates the tip; success or failure is decided in
                    // onSoftApConfigCallback.
                    @Override
                    public void sendConfigInfoSuccess() {
                        tips.setText("配置已发送，设备正在连接 " + ssid);
                    }

                    @Override
                    public void onSoftApConfigCallback(uSDKDevice device, uSDKErrorConst result) {
                        if (result != uSDKErrorConst.RET_USDK_OK) {
                            fail("设备配网失败：" + result);
                            return;
                        }
                        // Row 1 is ticked only when the SDK reports RET_USDK_OK; the device id it
                        // returns is what the bind records.
                        stepDone(1);
                        createBind(1, device.getDeviceId());
                    }
                });
            }
        });
    }

    /** A failed step: the failed bind is recorded, then the Wi-Fi check opens. */
    private void fail(String reason) {
        // The reason goes to the shared field because createBind, on the status 0 path, takes its
        // failure text from BaseParameter.failReason.
        BaseParameter.failReason = reason;
        createBind(0, "");
    }

    /**
     * Records the bind of the scanned product (status 1 bound, 0 failed) on the router. A bound one
     * opens the success screen (type 0 electric, 1 gas); else, or if the router refuses, the Wi-Fi
     * check opens with the reason.
     */
    private void createBind(final int status, String deviceId) {
        // Chosen before the request: status 1 uses the fixed bind-failed text, and status 0 keeps
        // the reason that fail stored. Example: a failed gateway list posts status 0 and ends in
        // checkWifi with the gateway-list reason.
        final String failText = status == 1 ? "创建绑定失败" : BaseParameter.failReason;
        HashMap<String, String> map = new HashMap<>();
        map.put("employeeId", getSharedPreferences("employeeUserId", Context.MODE_PRIVATE).getString("employeeUserId", ""));
        map.put("productSn", code);
        map.put("deviceId", deviceId);
        map.put("bindStatus", status + "");
        map.put("bindLoc", BaseParameter.bindLoc);
        OkHttpUtils.post(BaseParameter.NewBaseHost).headers("method", "after-sales.createBind").headers("Content-type", "application/x-www-form-urlencoded")
                .headers("v", "1.0").headers("appKey", "00001").params(map).execute(new CreateBindCallBack() {
            @Override
            public void onSuccess(CreateBindModel model, Call call, Response response) {
                boolean created = model != null && model.isSuccess();
                // bindId is set on both outcomes, 0 when the reply failed, so the Wi-Fi check sees
                // the bind just made.
                BaseParameter.bindId = created ? model.getData().getBindId() : 0;
                if (created && status == 1) {
                    stepDone(2);
                    Intent intent = new Intent(NetEquipmentActivity.this, BindedSuccessActivity.class);
                    // Maps the reply's product type to the success screen's extra: 2 gives 1, and
                    // any other value gives 0. Example: type 1 gives 0.
                    intent.putExtra("type", model.getData().getProductType() == 2 ? 1 : 0);
                    startActivity(intent);
                    finish();
                } else {
                    // A status 0 bind always lands here, even when the record was created, because
                    // only status 1 opens the success screen.
                    checkWifi(failText);
                }
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                super.onError(call, response, e);
                checkWifi(failText);
            }
        });
    }

    private void checkWifi(String reason) {
        BaseParameter.failReason = reason;
        Intent intent = new Intent();
        intent.setClassName(this, "com.seldavia.sell.workorder.activitys.NetCheckActivity");
        intent.putExtra("bindErr", reason);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters only if still waiting for the AP, since unregistering a receiver twice
        // throws.
        if (wifiReceiver != null) {
            unregisterReceiver(wifiReceiver);
        }
        // Stops the SDK on every exit, including the success and failure paths that finish this
        // activity.
        uSDKManager.getSingleInstance().stopSDK(null);
    }
}
