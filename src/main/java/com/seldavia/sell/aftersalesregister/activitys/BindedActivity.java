/*
 * Shows the current employee's bound after-sales records in a paged, pull-to-refresh list, and
 * opens a scanner page on a button tap or a shake of the device. onCreate wires the views,
 * listeners and an empty adapter; onResume and pull-to-refresh then load the first page. Scrolling
 * to the bottom while idle requests later pages, keyed by dates from the first response's preview
 * list. The static page counter and the stored first-page model are shared by the network callback
 * and the scroll listener, so paging starts only after a first load succeeds. An accelerometer
 * listener, registered in onStart and removed in onStop, detects shakes and posts a delayed
 * scanner launch on a handler that onDestroy clears.
 */
package com.seldavia.sell.aftersalesregister.activitys;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lzy.okhttputils.OkHttpUtils;
import com.seldavia.sell.aftersalesregister.R;
import com.seldavia.sell.aftersalesregister.adapters.BindedAdapter;
import com.seldavia.sell.aftersalesregister.beans.BindListKeyV;
import com.seldavia.sell.aftersalesregister.beans.BindListModel;
import com.seldavia.sell.aftersalesregister.beans.RefreshTokenModel;
import com.seldavia.sell.aftersalesregister.callback.BindListCallBack;
import com.seldavia.sell.aftersalesregister.callback.RefreshTokenCallBack;
import com.seldavia.test.commonlibrary.BaseParameter.BaseParameter;
import com.seldavia.test.commonlibrary.Utils.ActicityUtils;
import com.seldavia.test.commonlibrary.Utils.ChecVersion;
import com.seldavia.test.commonlibrary.Utils.Sign;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

public class BindedActivity extends AppCompatActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private SensorManager sensorManager;
    //加速度传感器
    private Sensor accelerateSensor;
    //设备震动
    private Vibrator vibrator;
    /**
     * One instance is kept so that onStop unregisters the same object that onStart registered.
     */
    private ShakeListener shakeListener;
    /**
     * Built with the activity, so it posts to that thread; it carries only the delayed scanner
     * launch, which every new shake and onDestroy cancel.
     */
    private Handler handler = new Handler();

    private SharedPreferences uClientIdShare;
    private SharedPreferences refreshTokenShare;
    private SharedPreferences usertIdShare;

    private RelativeLayout activityMain;
    private RecyclerView bindRecyclerview;
    private ImageView addImg;
    private ImageView userCenter;
    private RelativeLayout floatLayout;
    private SwipeRefreshLayout refreshlayout;
    private BindedAdapter adapter;
    private LinearLayoutManager layoutManager;
    /**
     * Read once in initView, and an empty string when nothing is saved; it is sent as employeeId
     * with every list request.
     */
    private String employeeUserId;
    /**
     * Holds the last first-page response. Its preview list supplies both the dates for later page
     * requests and the header date and count for each appended page.
     */
    private BindListModel bindListModel;
    List<BindListKeyV> bindKeyVList;
    /**
     * Written in onScrolled and read in onScrollStateChanged to detect that the list end is
     * visible.
     */
    private int lastVisibleItem;
    private int newState;
    public static int number = 0;
    public static List<Integer> list = new ArrayList<>();
    /**
     * Index into the first response's preview list. It is reset to 0 on each first load and
     * advanced each time the list end is reached while idle. With three preview entries: 0 becomes
     * 1 with no request, then 1 requests preview[1] and becomes 2, then 2 requests preview[2] and
     * becomes 3, after which paging stops.
     */
    public static int page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_binded_list);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // initView must run first, because setListener and bindData use the views it looks up.
        initView();
        setListener();
        bindData();
        ChecVersion checVersion = new ChecVersion();
        checVersion.checkVersion(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the first page every time the activity returns to the foreground, for example
        // after the scanner closes. The date argument is ignored when isFirst is true.
        getDataForNet(true, 123l);
        // The contains check keeps the activity in the shared list once across repeated resumes.
        if (!ActicityUtils.activityList.contains(this)) {
            ActicityUtils.activityList.add(this);
        }
    }

    @Override
    protected void onDestroy() {
        ActicityUtils.activityList.remove(this);
        // Drops any pending delayed scanner launch, so it cannot start a page after this activity
        // is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Posts a form request with the API method in headers. isFirst omits pageDate and replaces the
     * adapter data; otherwise the given preview date selects the page, and the result is appended.
     */
    private void getDataForNet(final boolean isFirst, long date) {

        HashMap<String, String> map = new HashMap<>();
        map.put("employeeId", employeeUserId);
        if (!isFirst) {
            map.put("pageDate", date + "");
        }
        OkHttpUtils.post(BaseParameter.NewBaseHost).headers("method", "after-sales.bindPageListByEmployee").headers("Content-type", "application/x-www-form-urlencoded").headers("v", "1.0").headers("appKey", "00001").params(map).execute(new BindListCallBack() {
            @Override
            public void onError(Call call, Response response, Exception e) {
                super.onError(call, response, e);
                // On error only the spinner stops; adapter data and page stay as they were.
                refreshlayout.setRefreshing(false);
            }

            @Override
            public void onSuccess(BindListModel bindListModel, Call call, Response response) {
                refreshlayout.setRefreshing(false);
                if (bindListModel.isSuccess()) {
                    if (bindListModel.getData().getRecords() != null && bindListModel.getData() != null) {
                        // Sorts by the records' natural order, so the header set below lands on
                        // the first record after sorting.
                        Collections.sort(bindListModel.getData().getRecords());
                    }
                    if (isFirst) {
                        BindedActivity.this.bindListModel = bindListModel;
                        // Resetting here makes the next bottom reach start from preview[0], whose
                        // records this first page already shows.
                        page = 0;

                        if (bindListModel.getData().getRecords() != null && !bindListModel.getData().getRecords().isEmpty()) {
                            // The first record shows the group header with preview[0]'s date and
                            // count. An empty records list is skipped, since get(0) would throw.
                            bindListModel.getData().getRecords().get(0).setShow(true);
                            bindListModel.getData().getRecords().get(0).setDate(bindListModel.getData().getPreview().get(page).getDate());
                            bindListModel.getData().getRecords().get(0).setCount(bindListModel.getData().getPreview().get(page).getCount());
                        }
                        adapter.refreshData(bindListModel);

                    } else {
                        if (bindListModel.getData().getRecords() != null && !bindListModel.getData().getRecords().isEmpty()) {
                            // The scroll listener increments page right after sending the request,
                            // so by the time this runs, page - 1 is the index of the preview entry
                            // that was requested. The guard skips the header when a first load has
                            // reset page to 0 in between.
                            if (page - 1 >= 0) {
                                bindListModel.getData().getRecords().get(0).setShow(true);
                                bindListModel.getData().getRecords().get(0).setDate(BindedActivity.this.bindListModel.getData().getPreview().get(page - 1).getDate());
                                bindListModel.getData().getRecords().get(0).setCount(BindedActivity.this.bindListModel.getData().getPreview().get(page - 1).getCount());
                            }


                        }
                        adapter.addData(bindListModel);
                        Toast.makeText(BindedActivity.this, "加载完成", Toast.LENGTH_SHORT).show();
                    }
                    Log.e("===", "onSuccess: " + response.message());
                } else {
                    Toast.makeText(BindedActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    private void bindData() {
        layoutManager = new LinearLayoutManager(this);
        bindRecyclerview.setLayoutManager(layoutManager);
        // Starts with no data; the first successful load fills it through refreshData.
        adapter = new BindedAdapter(this, null);
        bindRecyclerview.setAdapter(adapter);

    }

    private void setListener() {
        addImg.setOnClickListener(this);
        userCenter.setOnClickListener(this);
        refreshlayout.setOnRefreshListener(this);
        bindRecyclerview.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                if (layoutManager != null) {
                    // The floating layout is shown once the first visible item is not item 0. The
                    // check below runs after this one, so it decides the final visibility.
                    int position = layoutManager.findFirstVisibleItemPosition();
                    if (position > 0) {
                        floatLayout.setVisibility(View.VISIBLE);
                    } else {
                        floatLayout.setVisibility(View.GONE);
                    }
                    View firstVisiableChildView = layoutManager.findViewByPosition(position);
                    int itemHeight = firstVisiableChildView.getHeight();
                    // Assumes equal item heights. For example, position 1, height 200 and top -50
                    // give 250, so the layout shows; position 0 with top -150 gives 150, so it
                    // hides.
                    int scrollDistance = (position) * itemHeight - firstVisiableChildView.getTop(); // 滚动距离
                    if (scrollDistance >= itemHeight) {
                        floatLayout.setVisibility(View.VISIBLE);
                    } else {
                        floatLayout.setVisibility(View.GONE);
                    }
                }
            }


            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                Log.e("===", "onScrollStateChanged: " + newState);

                // The list end is reached when the scroll is idle and the last visible position is
                // the adapter's final item.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisibleItem + 1 == adapter.getItemCount()) {
                    // Before any first load the model is null, so no paging happens.
                    if (bindListModel != null && page < bindListModel.getData().getPreview().size()) {
                        // With page 0, the first preview entry is already on screen, so only the
                        // counter advances.
                        if (page != 0) {
                            Toast.makeText(BindedActivity.this, "数据加载中", Toast.LENGTH_SHORT).show();

                            getDataForNet(false, bindListModel.getData().getPreview().get(page).getDate());
                        }
                        // The counter advances even when no request is sent, which moves paging
                        // past preview[0].
                        ++page;
                    }
                }
            }

        });
    }

    private void initView() {
        // 获取传感器服务中的实例
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // 初始化加速度传感器，TYPE_ACCELEROMETER代表加速度传感器
        accelerateSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // 初始化震动
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        shakeListener = new ShakeListener();
        // Each preferences file holds the single key of the same name, read with an empty-string
        // default.
        uClientIdShare = this.getSharedPreferences("uClientId", MODE_PRIVATE);
        refreshTokenShare = this.getSharedPreferences("refreshToken", MODE_PRIVATE);
        usertIdShare = this.getSharedPreferences("employeeUserId", MODE_PRIVATE);
        employeeUserId = usertIdShare.getString("employeeUserId", "");
        bindRecyclerview = (RecyclerView) findViewById(R.id.binded_recyclerview);
        addImg = (ImageView) findViewById(R.id.add_img);
        activityMain = (RelativeLayout) findViewById(R.id.activity_main);
        refreshlayout = (SwipeRefreshLayout) findViewById(R.id.refreshlayout);
        userCenter = (ImageView) findViewById(R.id.user_center);
        floatLayout = (RelativeLayout) findViewById(R.id.float_layout);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Listening stops in onStop, so shakes are ignored while the activity is not visible.
        sensorManager.registerListener(shakeListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    }


    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onStop() {
        super.onStop();
        sensorManager.unregisterListener(shakeListener);

    }

    @Override
    public void onClick(View v) {
        // Both targets are started by class name, so the scanner and user-center activities must
        // exist under these names in the app.
        if (v.getId() == R.id.add_img) {
            Intent intent = new Intent();
            intent.setClassName(BindedActivity.this, "com.rock.qrcodelibrary.CaptureActivity");
            startActivity(intent);
        } else if (v.getId() == R.id.user_center) {
            Intent intent = new Intent();
            intent.setClassName(BindedActivity.this, "com.seldavia.sell.aftersalesregister.UserCenterActivity");
            startActivity(intent);
        }

    }

    /**
     * 摇一摇扫描
     */
    public class ShakeListener implements SensorEventListener {

        /**
         * Minimum gap in milliseconds between samples that are evaluated; events arriving sooner
         * are dropped.
         */
        static final int UPDATE_INTERVAL = 120;

        /**
         * Compared with the scaled change in acceleration computed in onSensorChanged.
         */
        public int shakeThreshold = 4300;

        float mLastX;
        float mLastY;
        float mLastZ;
        /**
         * Starts at 0, so the first event passes the interval check. Its diffTime is then the
         * whole wall-clock time in milliseconds, which makes the first computed value far too
         * small to count as a shake.
         */
        long mLastUpdateTime;

        public ShakeListener() {
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {

            long currentTime = System.currentTimeMillis();
            long diffTime = currentTime - mLastUpdateTime;
            if (diffTime >= UPDATE_INTERVAL) {
                mLastUpdateTime = currentTime;

                float x = event.values[0];
                float y = event.values[1];
                float z = event.values[2];
                float deltaX = x - mLastX;
                float deltaY = y - mLastY;
                float deltaZ = z - mLastZ;
                mLastX = x;
                mLastY = y;
                mLastZ = z;

                // The length of the change vector is divided by the elapsed milliseconds and
                // scaled by 10000. For example, deltas (6, 8, 0) over 200 ms give 10 / 200 * 10000
                // = 500, which is no shake; at 120 ms the change must exceed 51.6 to pass 4300.
                float acceleration = (float) ((Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ) / diffTime) * 10000);
                //当加速度的差值大于指定的阈值，认定为晃动
                if (acceleration > shakeThreshold) {
                    // 取消之前的延时任务，震动后延时打开扫码页面
                    handler.removeCallbacksAndMessages(null);
                    vibrator.vibrate(200);
                    // Shakes that come less than 500 ms apart keep replacing the pending launch,
                    // so a burst opens only one scanner page.
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            Intent intent = new Intent();
                            intent.setClassName(BindedActivity.this, "com.rock.qrcodelibrary.CaptureActivity");
                            startActivity(intent);
                        }
                    }, 500);

                }
            }
        }
    }

    /**
     * Posts the stored refresh token with the client id and its signature to the token endpoint. A
     * transport error or a non-successful HTTP status sends the user to the login page and
     * finishes this activity.
     */
    public void refreshToken() {
        String refreshToken = refreshTokenShare.getString("refreshToken", "");
        HashMap<String, String> mapRefresh = new HashMap<>();
        mapRefresh.put("client_id", "YOUR_CLIENT_ID");
        mapRefresh.put("client_secret", "YOUR_CLIENT_SECRET");
        mapRefresh.put("grant_type", "refresh_token");
        mapRefresh.put("refresh_token", refreshToken);
        mapRefresh.put("type_uhome", "type_uhome_common_token");
        mapRefresh.put("uhome_client_id", uClientIdShare.getString("uClientId", ""));
        mapRefresh.put("uhome_app_id", "YOUR_UHOME_APP_ID");
        mapRefresh.put("uhome_sign", Sign.sign(uClientIdShare.getString("uClientId", "")));

        OkHttpUtils.post("https://account.example/oauth/token").headers("Content-type", "application/x-www-form-urlencoded").params(mapRefresh).execute(new RefreshTokenCallBack() {
            @Override
            public void onError(Call call, Response response, Exception e) {
                super.onError(call, response, e);
                Intent intent = new Intent();
                intent.setClassName(BindedActivity.this, "com.seldavia.sell.aftersalesregister.LoginActivity");
                startActivity(intent);
                finish();
            }

            @Override
            public void onSuccess(RefreshTokenModel refreshTokenModel, Call call, Response response) {
                super.onSuccess(refreshTokenModel, call, response);
                if (response.isSuccessful()) {
                    // commit writes synchronously, so the new token is stored before this callback
                    // returns.
                    refreshTokenShare.edit().putString("refreshToken", refreshTokenModel.getRefresh_token()).commit();
                } else {
                    Intent intent = new Intent();
                    intent.setClassName(BindedActivity.this, "com.seldavia.sell.aftersalesregister.LoginActivity");
                    startActivity(intent);
                    finish();
                }

            }
        });
    }


    @Override
    public void onRefresh() {
        // Pull-to-refresh reloads the first page, which also resets the page counter.
        getDataForNet(true, 123l);
    }
}
