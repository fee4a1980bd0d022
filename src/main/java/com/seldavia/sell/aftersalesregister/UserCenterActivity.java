/*
 * Shows the signed-in employee's profile (name, region, station, phone) read from
 * SharedPreferences, and lets the user change it and save it through a remote update call.
 * onCreate must run initView, bindData and setListener in that order, then fetch the region list
 * in the background to find the index of the stored region. Region and station are picked in a
 * bottom PopupWindow whose choices live in public static fields; dismissing it copies those names
 * into the text views. Ticking the edit checkbox hides the fugai button, and unticking it sends
 * the update and writes the server's reply back to preferences.
 */
package com.seldavia.sell.aftersalesregister;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lzy.okhttputils.callback.StringCallback;
import com.seldavia.sell.aftersalesregister.beans.RegionModel;
import com.seldavia.sell.aftersalesregister.beans.RegionStationModel;
import com.seldavia.sell.aftersalesregister.events.RongQiEventMess;
import com.seldavia.sell.aftersalesregister.utils.GetRSListUtils;
import com.seldavia.sell.usercenter.usercenters.utils.UserCenterUtils;
import com.seldavia.test.commonlibrary.Beans.EmployeeRegisterBackModel;
import com.seldavia.test.commonlibrary.CallBack.EmployeeRegisterCallBack;
import com.seldavia.test.commonlibrary.Utils.ActicityUtils;

import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class UserCenterActivity extends AppCompatActivity implements View.OnClickListener, CompoundButton
        .OnCheckedChangeListener {

    private Button unlogin;
    private EditText nameEt;
    private TextView regionEt;
    private TextView stationEt;
    private LinearLayout container;
    private CheckBox editUserInfo;
    /**
     * Static, so it outlives this instance; onDestroy clears it only when its content view is this
     * instance's popInflate, so a newer instance's popup is left alone.
     */
    public static PopupWindow popupWindow;
    private View popInflate;
    private RelativeLayout regionLayout, stationLayout;

    /**
     * Holds the last parsed region response; judeChooseRegion reads it and it survives the
     * activity.
     */
    public static RegionModel mRegionModel = null;
    public static RegionStationModel mRegionStationModel = null;
    /**
     * -1 means no region has matched yet; judeChooseRegion changes it only on a name match.
     */
    public static int mRegionChoosePos = -1;
    public static int mStationChoosePos = -1;
    /**
     * Seeded from preferences in bindData and copied into the text views each time the popup is
     * dismissed, so whatever holds these values at that moment is what the fields show.
     */
    public static String mRegionChooseName = "";
    public static String mStationChooseName = "";
    private TextView phoneNumber;
    private String TAG = UserCenterActivity.class.getSimpleName();
    private SharedPreferences isLoginShare;
    private boolean isLogin;
    private ImageView backIcon;
    private SharedPreferences employeeMobileShare, employeeNameShare, regionNameShare, stationNameShare,
            usertIdShare, phoneNumberShare;
    private String employeeMobileStr, employeeNameStr, regionNameStr, stationNameStr;
    private Button fugai;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_usercenter);
        // Views and the popup must exist before bindData writes text into them and before
        // setListener attaches a dismiss listener to popupWindow.
        initView();
        bindData();
        setListener();

        // Runs after bindData so the region text is already filled when the response is compared
        // against it.
        getRegionList();
    }

    /**
     * Set only when the response has at least one region; otherwise it keeps its previous value,
     * null at first.
     */
    String firstRegionName;

    private void bindData() {
        //获取数据
        employeeMobileShare = getSharedPreferences("employeeMobile", Context.MODE_PRIVATE);
        employeeNameShare = getSharedPreferences("employeeName", Context.MODE_PRIVATE);
        regionNameShare = getSharedPreferences("regionName", Context.MODE_PRIVATE);
        stationNameShare = getSharedPreferences("stationName", Context.MODE_PRIVATE);

        employeeMobileStr = employeeMobileShare.getString("employeeMobile", "");
        employeeNameStr = employeeNameShare.getString("employeeName", "");
        regionNameStr = regionNameShare.getString("regionName", "");
        stationNameStr = stationNameShare.getString("stationName", "");
        // Mirrors the stored names into the static choices so dismissing the popup without picking
        // anything puts the same names back.
        mRegionChooseName = regionNameStr;
        mStationChooseName = stationNameStr;
        nameEt.setText(employeeNameStr);
        // Moves the cursor to the end of the name, for example to position 4 for a four-character
        // name.
        nameEt.setSelection(nameEt.getText().toString().length());
        regionEt.setText(regionNameStr);
        stationEt.setText(stationNameStr);
        phoneNumber.setText(employeeMobileStr);
    }

    private void getRegionList() {
        GetRSListUtils.getRegionList(new StringCallback() {
            @Override
            public void onSuccess(String s, Call call, Response response) {
                Log.e("---", "onSuccess: " + s);
                Type type = new TypeToken<RegionModel>() {
                }.getType();
                Gson gson = new Gson();
                final RegionModel regionModel = gson.fromJson(s, type);
                // Assigned before the checks, so a body that parses to null still replaces a
                // previous list.
                mRegionModel = regionModel;
                // Guards both get(0) below and the loop in judeChooseRegion against a missing or
                // empty list.
                if (regionModel != null && regionModel.getData() != null && regionModel.getData().getRegions() != null
                        && !regionModel.getData().getRegions().isEmpty()) {
                    //记录第一个地区的名称
                    firstRegionName = mRegionModel.getData().getRegions().get(0).getName();
                    //找出当前已选地区的位置
                    judeChooseRegion();
                }
            }
        });
    }


    /**
     * Records the index and name of the region whose name equals the displayed region text. There
     * is no break, so with duplicate names the last match wins. With no match, the name stays as
     * bindData loaded it and the index stays as it was, possibly from a previous instance.
     */
    private void judeChooseRegion() {
        for (int i = 0; i < mRegionModel.getData().getRegions().size(); i++) {
            Log.e(TAG, "judeChooseRegion: " + regionEt.getText().toString() + ":" + mRegionModel.getData().getRegions
                    ().get(i).getName());
            // String.equals is exact, so a trailing space or a different case never matches and
            // the position stays unchanged.
            if (mRegionModel.getData().getRegions().get(i).getName().equals(regionEt.getText().toString())) {
                mRegionChoosePos = i;
                mRegionChooseName = mRegionModel.getData().getRegions().get(i).getName();
            }
        }
    }

    private void register() {

    }

    private void setListener() {
        unlogin.setOnClickListener(this);
        stationLayout.setOnClickListener(this);
        regionLayout.setOnClickListener(this);
        // Outside touches and back presses close the popup, since it is outside-touchable and
        // focusable, and each close lands here.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                //当popwindow消失的时候,监听此方法
                setBackGroundAlpha(1.0f);
                Log.e(TAG, "onDismiss: " + mRegionChooseName + ":" + mStationChooseName);
                regionEt.setText(mRegionChooseName);
                stationEt.setText(mStationChooseName);
            }
        });
        editUserInfo.setOnCheckedChangeListener(this);
        backIcon.setOnClickListener(this);
    }

    private void initView() {
        //初始化数据保存类
        isLoginShare = getSharedPreferences("isLogin", Context.MODE_PRIVATE);
        employeeMobileShare = getSharedPreferences("employeeMobile", Context.MODE_PRIVATE);
        employeeNameShare = getSharedPreferences("employeeName", Context.MODE_PRIVATE);
        regionNameShare = getSharedPreferences("regionName", Context.MODE_PRIVATE);
        stationNameShare = getSharedPreferences("stationName", Context.MODE_PRIVATE);
        usertIdShare = getSharedPreferences("employeeUserId", Context.MODE_PRIVATE);
        phoneNumberShare = getSharedPreferences("phoneNumber", Context.MODE_PRIVATE);

        nameEt = (EditText) findViewById(R.id.name_et);
        fugai = (Button) findViewById(R.id.fugai);
        //获取焦点
        fugai.setFocusable(true);
        fugai.setFocusableInTouchMode(true);
        fugai.requestFocus();
        fugai.requestFocusFromTouch();
        editUserInfo = (CheckBox) findViewById(R.id.edit_user_info);
        regionEt = (TextView) findViewById(R.id.industry_et);
        backIcon = (ImageView) findViewById(R.id.back_icon);
        phoneNumber = (TextView) findViewById(R.id.phone_number);
        stationEt = (TextView) findViewById(R.id.service_provider_et);
        unlogin = (Button) findViewById(R.id.unlogin);
        stationLayout = (RelativeLayout) findViewById(R.id.station_layout);
        regionLayout = (RelativeLayout) findViewById(R.id.region_layout);
        container = (LinearLayout) findViewById(R.id.container);
        // Inflated with no parent, so the popup's own size below decides its width and height.
        popInflate = LayoutInflater.from(this).inflate(R.layout.region_station_layout2, null);
        //设置PopupWindow的宽高等.宽是全屏,高要包裹内容
        popupWindow = new PopupWindow(popInflate, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams
                .WRAP_CONTENT);
        // 设置点击popupWindow外屏幕其它地方消失,触摸都能消失
        popupWindow.setOutsideTouchable(true);
        // 设置让popupWindow可以获得焦点
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        popupWindow.setFocusable(true);
        //设置Popwindow进入出去的动画
        popupWindow.setAnimationStyle(R.style.popwindow_style_bottom);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.unlogin) {
            unLogin();
        } else if (id == R.id.station_layout) {
            // The station list opens only after a region is shown; an empty region text gives a
            // toast instead.
            if (!"".equals(regionEt.getText().toString())) {
                popupWindow.showAtLocation(container, Gravity.BOTTOM, 0, 0);
                // Dims the activity window while the popup is up; onDismiss restores it.
                setBackGroundAlpha(0.3f);
                // The event's string tells the receiver whether the popup should show stations or
                // regions.
                EventBus.getDefault().post(new RongQiEventMess("station"));
            } else {
                Toast.makeText(UserCenterActivity.this, "请先选择工贸", Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.region_layout) {
            popupWindow.showAtLocation(container, Gravity.BOTTOM, 0, 0);
            setBackGroundAlpha(0.3f);
            EventBus.getDefault().post(new RongQiEventMess("region"));
        } else if (id == R.id.back_icon) {
            finish();
        }
    }

    private void unLogin() {
        // commit writes at once, so the overridden finish below already reads false and clears all
        // activities.
        isLoginShare.edit().putBoolean("isLogin", false).commit();
        Intent intent = new Intent();
        intent.setClassName(UserCenterActivity.this, "com.seldavia.sell.aftersalesregister.LoginActivity");
        startActivity(intent);
        finish();
    }


    /**
     * 设置添加屏幕的背景透明度
     *
     * @param bgAlpha
     */
    private void setBackGroundAlpha(float bgAlpha) {
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.alpha = bgAlpha; //0.0-1.0
            getWindow().setAttributes(lp);
        }
    }

    String pendingText;

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.edit_user_info) {
            // Checked means editing mode; unchecking is the save action that sends the update.
            if (isChecked) {
                //设置字体->保存
                editUserInfo.setText("保存");
                fugai.setVisibility(View.GONE);
            } else {
                //提交修改后的资料
                UserCenterUtils.userRegister(UserCenterActivity.this, "after-sales" +
                        ".updateEmployeeInfo", regionEt.getText().toString(),
                        stationEt.getText().toString(), nameEt.getText().toString(),
                        phoneNumberShare.getString("phoneNumber", ""), usertIdShare.getString("employeeUserId",
                                ""), new EmployeeRegisterCallBack() {
                    @Override
                    public void onSuccess(EmployeeRegisterBackModel employeeRegisterBackModel, Call call,
                                          Response response) {
                        // Label and cover are reset only here. On a failed result the
                        // checkbox stays unchecked with the label "保存" and fugai stays hidden.
                        if (employeeRegisterBackModel.isSuccess()) {
                            // The server's returned values, not the typed ones, are stored and
                            // shown, so the fields reflect what was actually saved.
                            employeeNameShare.edit().putString("employeeName",
                                    employeeRegisterBackModel.getData().getEmployee().getEmployeeName()).commit();
                            employeeMobileShare.edit().putString("employeeMobile",
                                    employeeRegisterBackModel.getData().getEmployee().getEmployeeMobile()).commit
                                    ();
                            regionNameShare.edit().putString("regionName",
                                    employeeRegisterBackModel.getData().getEmployee().getRegionName()).commit();
                            stationNameShare.edit().putString("stationName",
                                    employeeRegisterBackModel.getData().getEmployee().getStationName()).commit();
                            nameEt.setText(employeeRegisterBackModel.getData().getEmployee().getEmployeeName());
                            regionEt.setText(employeeRegisterBackModel.getData().getEmployee().getRegionName());
                            stationEt.setText(employeeRegisterBackModel.getData().getEmployee().getStationName());
                            Toast.makeText(UserCenterActivity.this, "信息修改成功", Toast.LENGTH_SHORT).show();
                            editUserInfo.setText("编辑");
                            fugai.setVisibility(View.VISIBLE);
                        } else {
                            Log.e(TAG, "onSuccess: " + response.message() + ":" + response.isSuccessful());
                            Toast.makeText(UserCenterActivity.this, "修改失败", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        Log.e(TAG, "userRegister onError: " + e.getCause() + e.getMessage());
                        Toast.makeText(UserCenterActivity.this, "修改失败", Toast.LENGTH_SHORT).show();
                        // Re-checking fires this listener again with isChecked true, which brings
                        // back edit mode with the typed values kept so the user can retry.
                        editUserInfo.setChecked(true);
                    }
                });
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        //不是登录状态时,退出所有的activity
        if (!isLoginShare.getBoolean("isLogin", false)) {
            ActicityUtils.removeALLActivity_();
        }
    }

    @Override
    protected void onDestroy() {
        // The listener is removed first so dismissing here does not run onDismiss and write into
        // this activity's views.
        if (popupWindow != null && popupWindow.getContentView() == popInflate) {
            popupWindow.setOnDismissListener(null);
            popupWindow.dismiss();
            popupWindow = null;
        }
        super.onDestroy();
    }
}
