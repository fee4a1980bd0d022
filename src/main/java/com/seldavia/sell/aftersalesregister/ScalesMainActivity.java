/*
 * Registers a logged-in user who has no employee record yet, collecting a name plus a region and a
 * station chosen through one shared bottom popup. onCreate asks for fine-location permission,
 * builds the views and the popup, wires listeners, and starts loading the region list into a
 * static model. Tapping a region or station row shows the popup and posts a RongQiEventMess naming
 * which list to show. When the popup closes, the static chosen names are copied into the two
 * labels. A successful registration stores the employee's name, region and station and opens
 * BindedActivity. Destroying the screen without a successful registration resets the "isLogin"
 * flag.
 */
package com.seldavia.sell.aftersalesregister;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lzy.okhttputils.callback.StringCallback;
import com.seldavia.sell.aftersalesregister.activitys.BindedActivity;
import com.seldavia.sell.aftersalesregister.beans.RegionModel;
import com.seldavia.sell.aftersalesregister.beans.RegionStationModel;
import com.seldavia.sell.aftersalesregister.events.RongQiEventMess;
import com.seldavia.sell.aftersalesregister.utils.GetRSListUtils;
import com.seldavia.sell.usercenter.usercenters.utils.UserCenterUtils;
import com.seldavia.test.commonlibrary.Beans.EmployeeRegisterBackModel;
import com.seldavia.test.commonlibrary.CallBack.EmployeeRegisterCallBack;
import com.seldavia.test.commonlibrary.Utils.SystemUtils;

import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class ScalesMainActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText nameEt;
    private TextView regionEt;
    private TextView stationEt;
    private Button regesiter;
    private LinearLayout container;
    private RelativeLayout stationLayout;
    private RelativeLayout regionLayout;
    private View popInflate;
    /**
     * Static, so other classes can reach the popup; onDestroy only clears it when it still holds
     * this instance's view.
     */
    public static PopupWindow popupWindow;
    /**
     * Public static selection state, readable and writable from outside this class. The chosen
     * names are what registration sends and what the labels show after the popup closes.
     */
    public static RegionModel mRegionModel = null;
    public static RegionStationModel mRegionStationModel = null;
    public static int mRegionChoosePos = -1;//记录上次选择的工贸
    public static int mStationChoosePos = -1;//记录上次选择的服务商
    public static String mRegionChooseName = "";//记录上次选择的工贸
    public static String mStationChooseName = "";//记录上次选择的服务商

    private String TAG = ScalesMainActivity.class.getSimpleName();

    private SharedPreferences isLoginShare;
    private SharedPreferences employeeNameShare;
    private SharedPreferences regionNameShare;
    private SharedPreferences stationNameShare;
    private SharedPreferences usertIdShare;
    private SharedPreferences phoneNumberShare;
    /**
     * Set only after a successful registration; onDestroy reads it to decide whether to keep the
     * login flag.
     */
    private boolean isRegister = false;
    String firstRegionName;
    String spareString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_scales);
        // Order matters: setListener attaches a dismiss listener to the popup that initView
        // creates, so initView must come first.
        requestPermission();
        initView();
        setListener();
        getRegionList();
    }

    private void register() {

    }

    /**
     * 获取工贸数据
     */
    private void getRegionList() {
        // Only success is handled here; on failure mRegionModel keeps its previous value.
        GetRSListUtils.getRegionList(new StringCallback() {
            @Override
            public void onSuccess(String s, Call call, Response response) {
                Log.e("---", "onSuccess: " + s);

                Type type = new TypeToken<RegionModel>() {

                }.getType();
                Gson gson = new Gson();
                RegionModel region = gson.fromJson(s, type);
                // Assigned even when parsing gives null, so readers of mRegionModel must handle
                // null.
                mRegionModel = region;
                if (region != null && region.getData() != null && region.getData().getRegions() != null
                        && !region.getData().getRegions().isEmpty()) {
                    // Set only when there is at least one region; otherwise firstRegionName stays
                    // null.
                    firstRegionName = mRegionModel.getData().getRegions().get(0).getName();
                }

            }
        });


    }


    private void setListener() {
        regesiter.setOnClickListener(this);
        stationLayout.setOnClickListener(this);
        regionLayout.setOnClickListener(this);
        // The popup has no confirm button, so closing it is what applies the choice: the dim is
        // undone and the labels take whatever names were stored in the static fields.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setBackGroundAlpha(1.0f);
                Log.e(TAG, "onDismiss: " + mRegionChooseName + ":" + mStationChooseName);
                regionEt.setText(mRegionChooseName);
                stationEt.setText(mStationChooseName);
            }
        });

    }

    private void initView() {

        isLoginShare = getSharedPreferences("isLogin", Context.MODE_PRIVATE);
        employeeNameShare = getSharedPreferences("employeeName", Context.MODE_PRIVATE);
        regionNameShare = getSharedPreferences("regionName", Context.MODE_PRIVATE);
        stationNameShare = getSharedPreferences("stationName", Context.MODE_PRIVATE);
        usertIdShare = getSharedPreferences("employeeUserId", Context.MODE_PRIVATE);
        phoneNumberShare = getSharedPreferences("phoneNumber", Context.MODE_PRIVATE);
        nameEt = (EditText) findViewById(R.id.name_et);
        regionEt = (TextView) findViewById(R.id.industry_et);
        stationEt = (TextView) findViewById(R.id.service_provider_et);
        regesiter = (Button) findViewById(R.id.regesiter);
        stationLayout = (RelativeLayout) findViewById(R.id.station_layout);
        regionLayout = (RelativeLayout) findViewById(R.id.region_layout);
        container = (LinearLayout) findViewById(R.id.container);
        // Inflated with no parent because the PopupWindow becomes its container.
        popInflate = LayoutInflater.from(this).inflate(R.layout.region_station_layout, null);
        popupWindow = new PopupWindow(popInflate, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Outside touch plus a background drawable lets a tap outside the popup close it, which
        // fires the dismiss listener.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        popupWindow.setFocusable(true);
        popupWindow.setAnimationStyle(R.style.popwindow_style_bottom);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.regesiter) {
            checkContent();
        } else if (id == R.id.station_layout) {
            // The station list needs a region, so an empty region label blocks it with a toast.
            if (!"".equals(regionEt.getText().toString())) {
                popupWindow.showAtLocation(container, Gravity.BOTTOM, 0, 0);
                setBackGroundAlpha(0.3f);
                // The event is posted after the popup is shown and tells the popup content which
                // list to show, here "station".
                EventBus.getDefault().post(new RongQiEventMess("station"));
            } else {
                Toast.makeText(ScalesMainActivity.this, "请先选择工贸", Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.region_layout) {
            popupWindow.showAtLocation(container, Gravity.BOTTOM, 0, 0);
            setBackGroundAlpha(0.3f);
            EventBus.getDefault().post(new RongQiEventMess("region"));
        }
    }

    /**
     * 检测填写的内容
     */
    private void checkContent() {
        // Checks run in order (name, then region label, then station label), so each tap reports
        // only the first missing field.
        if (nameEt.getText().toString().length() > 0) {

            if (regionEt.getText().toString().length() > 0) {
                if (stationEt.getText().toString().length() > 0) {
                    regesiter.setText("登记中...");
                    Log.e(TAG, "checkContent: " + phoneNumberShare.getString("phoneNumber", ""));
                    // The region and station values come from the static chosen names, not the
                    // labels. Phone and user id are the values LoginActivity saved, and default to
                    // "" if absent.
                    UserCenterUtils.userRegister(this, "after-sales.employeeRegister", mRegionChooseName, mStationChooseName,
                            nameEt.getText().toString(), phoneNumberShare.getString("phoneNumber", ""), usertIdShare.getString("employeeUserId", ""),
                            new EmployeeRegisterCallBack() {
                                @Override
                                public void onSuccess(EmployeeRegisterBackModel employeeRegisterBackModel, Call call, Response response) {

                                    Log.e(TAG, "onSuccess: " + employeeRegisterBackModel.isSuccess() + response.message() + response.isSuccessful());
                                    // Registration can fail in the response body even over a
                                    // successful HTTP call; only the body's success flag counts.
                                    if (employeeRegisterBackModel.isSuccess()) {
                                        employeeNameShare.edit().putString("employeeName", employeeRegisterBackModel.getData().getEmployee().getEmployeeName()).commit();
                                        regionNameShare.edit().putString("regionName", employeeRegisterBackModel.getData().getEmployee().getRegionName()).commit();
                                        stationNameShare.edit().putString("stationName", employeeRegisterBackModel.getData().getEmployee().getStationName()).commit();
                                        Intent intent = new Intent(ScalesMainActivity.this, BindedActivity.class);
                                        startActivity(intent);
                                        finish();
                                        Toast.makeText(ScalesMainActivity.this, "登记成功", Toast.LENGTH_SHORT).show();
                                        // Set after finish(), but onDestroy runs later, so it
                                        // still sees true and keeps isLogin.
                                        isRegister = true;
                                    } else {
                                        // On a rejected registration the button offers a retry.
                                        // onError does the same after a failed request.
                                        regesiter.setText("重新登记");
                                    }
                                }

                                @Override
                                public void onError(Call call, Response response, Exception e) {
                                    Log.e(TAG, "userRegister onError: " + e.getCause() + e.getMessage());
                                    // The button text changes to a retry label; tapping it runs
                                    // checkContent again.
                                    regesiter.setText("重新登记");
                                    Toast.makeText(ScalesMainActivity.this, "登记失败，请重试", Toast.LENGTH_SHORT).show();
                                    //TODO 提出上次注册结果

                                }
                            });

                } else {
                    Toast.makeText(ScalesMainActivity.this, "请选择服务商", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(ScalesMainActivity.this, "请选择工贸", Toast.LENGTH_SHORT).show();
            }


        } else {
            Toast.makeText(ScalesMainActivity.this, "请填写姓名", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * 设置添加屏幕的背景透明度
     */
    private void setBackGroundAlpha(float bgAlpha) {
        Window window = getWindow();
        // Guards against a missing window before changing its attributes.
        if (window == null) {
            return;
        }
        // alpha applies to the whole activity window: 0.3f dims it while the popup is open, and
        // 1.0f restores it on dismiss.
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.alpha = bgAlpha;
        getWindow().setAttributes(lp);
    }

    private void requestPermission() {
        if (ContextCompat.checkSelfPermission(ScalesMainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "requestPermission: " + "未授权");
            // Request code 1 must match the case handled in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                // An empty result array, for example when the request is interrupted, counts as a
                // denial.
                if (grantResults.length <= 0
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "权限被拒绝了", Toast.LENGTH_SHORT).show();
                } else {
                    // Location is read only once permission has been granted in this dialog.
                    SystemUtils.readLocation(this);
                }
                break;
            default:
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();//在被摧毁的时候，如果没有注册就应该将登陆状态改为false;
        // LoginActivity sets isLogin true before opening this screen; resetting it here means
        // leaving without registering brings the user back to login on the next launch.
        if (!isRegister) {
            isLoginShare.edit().putBoolean("isLogin", false).commit();
        }
        // Only the popup built by this instance is torn down, so a popup created by a newer
        // instance is left alone.
        if (popupWindow != null && popupWindow.getContentView() == popInflate) {
            popupWindow.setOnDismissListener(null);
            popupWindow.dismiss();
            popupWindow = null;
        }
    }
}
