/*
 * Shows the stored Wi-Fi check result and reports it for a bind record. onCreate takes bindErr
 * from the intent but takes failReason and bindId from BaseParameter. initView and bindData then
 * fill the texts from the JSON summary in NetPara.wifiCheckResult, and updateBindResult posts the
 * whole summary and the suggestion found. A successful post changes the button text, and only
 * after that does a tap clear activities through ActicityUtils and open BindedActivity by class
 * name.
 */
package com.seldavia.sell.workorder.activitys;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lzy.okhttputils.OkHttpUtils;
import com.seldavia.sell.workorder.NetPara;
import com.seldavia.sell.workorder.R;
import com.seldavia.test.commonlibrary.BaseParameter.BaseParameter;
import com.seldavia.test.commonlibrary.Beans.UpdateBindStatusModel;
import com.seldavia.test.commonlibrary.CallBack.UpdateBindStatusCallBack;
import com.seldavia.test.commonlibrary.Utils.ActicityUtils;

import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 网络测试结果
 */
public class NetResultActivity extends AppCompatActivity {

    private TextView currWifi;
    private TextView title;
    private TextView downloading;
    private TextView problem;
    private TextView save_result;
    private Button result_submit;
    private String TAG = NetResultActivity.class.getSimpleName();
    /**
     * Prefix for the problem text; bindData appends bindErr to it, so a null bindErr shows as
     * 问题：null.
     */
    String pro = "问题：";
    /**
     * Content of the 解决办法 row; if several such rows appear, the last one is kept.
     */
    private String helpMethod;
    /**
     * The summary array parsed in bindData and sent whole as checkResult; it stays null when
     * parsing fails.
     */
    JSONArray jsonArray;
    private TextView res;
    private int bindId;
    private String failReason;
    private String bindErr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_net_result);

        bindErr = getIntent().getStringExtra("bindErr");
        // failReason and bindId come from BaseParameter, not from the intent extras of the same
        // names that NetCheckActivity sets.
        failReason = BaseParameter.failReason;
        bindId = BaseParameter.bindId;
        Log.e(TAG, "onCreate: " + failReason + ":" + bindId);

        initView();
        bindData();
        // Must follow bindData, which fills jsonArray and helpMethod. If no "解决办法" row was seen,
        // helpMethod is null and is sent as an empty string. Status 0 and isCheck 1 are fixed here.
        updateBindResult(0, bindId, bindErr, 1, jsonArray != null ? jsonArray.toString() : "", helpMethod);
    }

    /**
     * Parses the JSON summary as an array of sections, skips sections 3, 4, 10 and 11, and walks
     * each remaining section's sideBySide rows, matching each row title exactly to choose the view
     * to fill. For example, a row with title 下载速度 and content 10Mbps sets downloading to
     * 下载速度：10Mbps.
     */
    private void bindData() {

        try {
            // Expects NetPara.wifiCheckResult to have been set, which NetCheckActivity does before
            // starting this screen.
            jsonArray = new JSONArray(NetPara.wifiCheckResult.getJsonSummary());
            Log.e("最外层 jsonArray","bindData: " + jsonArray.toString());

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // Sections are skipped by position, so any change in the summary's order changes
                // which sections are read.
                if (i == 3 || i == 4 || i == 10 || i == 11) {
                    continue;
                }else {
                    // This catch covers one section: a missing sideBySide, title or content stops
                    // that section silently and the loop goes on to the next section.
                    try {
                        JSONArray sideBySide = jsonObject.getJSONArray("sideBySide");
                        for (int j = 0; j < sideBySide.length(); j++) {
                            JSONObject row = sideBySide.getJSONObject(j);
                            Log.e(TAG, "bindData: " + row.toString());

                            String title = row.getString("title");
                            Log.e("===","sideBySide bindData:title::::" + "title " + title + "\n");
                            // Several titles are only logged; only the download speed, Wi-Fi name,
                            // diagnosis and suggestion rows reach the screen.
                            if ("平均信号强度".equals(title)) {

                                String content = row.getString("content");
                                Log.e("平均信号强度 content", "bindData: " + content);

                            } else if ("网页体验".equals(title)) {

                                String content = row.getString("content");
                                Log.e("网页体验 content", "bindData: " + content);

                            } else if ("下载速度".equals(title)) {

                                String content = row.getString("content");
                                Log.e("下载速度 content","bindData: " + content);

                                downloading.setText("下载速度：" + content);
                            } else if ("上传速度".equals(title)) {

                                String content = row.getString("content");
                                Log.e("上传速度 content", "bindData: " + content);

                            } else if ("平均时延".equals(title)) {

                                String content = row.getString("content");
                                Log.e("平均时延 content", "bindData: " + content);

                            } else if ("Wi-Fi名称".equals(title)) {

                                String content = row.getString("content");
                                Log.e("Wi-Fi名称 content", "bindData: " + content);
                                currWifi.setText("当前：" + content);

                            } else if ("诊断结果".equals(title)) {

                                String content = row.getString("content");
                                Log.e("诊断结果 content", "bindData: " + content);

                                // this.title is needed because the local String title shadows the
                                // TextView field.
                                this.title.setText("诊断结果：" + content);
                            } else if ("解决办法".equals(title)) {
                                // Kept for updateBindResult, which onCreate calls after this
                                // method returns.
                                helpMethod = row.getString("content");
                                Log.e("解决办法 content", "bindData: " + helpMethod);

                                save_result.setText("建议：" + helpMethod);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
        } catch (JSONException e) {
            // If the outer array fails to parse, jsonArray stays null and no row text is set, but
            // the problem line below is still filled.
            e.printStackTrace();
            Log.e(TAG, "bindData: " + e.getCause() + e.getMessage());
        }

        // += appends on each call; bindData runs once per onCreate, so the text holds a single
        // bindErr.
        pro += bindErr;
        problem.setText(pro);
    }

    private void initView() {
        currWifi = (TextView) findViewById(R.id.curr_wifi);
        title = (TextView) findViewById(R.id.title);
        downloading = (TextView) findViewById(R.id.downloading);
        problem = (TextView) findViewById(R.id.problem);
        save_result = (TextView) findViewById(R.id.save_result);
        result_submit = (Button) findViewById(R.id.result_submit);
        // The button uses its own text as its state: taps do nothing until updateBindResult
        // succeeds and sets the exact text checked here.
        result_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ("结果已上报,点击返回".equals(result_submit.getText())) {
                    ActicityUtils.removeALLActivity_();
                    Intent intent = new Intent();
                    // BindedActivity is named by a string, so renaming or moving that class is not
                    // caught at compile time.
                    intent.setClassName(NetResultActivity.this, "com.seldavia.sell.aftersalesregister.activitys.BindedActivity");
                    startActivity(intent);
                    finish();
                }
            }
        });
    }

    /**
     * A null description or suggestion is sent as an empty string; other values are stringified
     * with + "". Only onSuccess is handled.
     */
    public void updateBindResult(int status, int bindId, String bindResultDesc, int isCheck, String checkResult, String checkSuggestion) {
        HashMap<String, String> params = new HashMap<>();
        params.put("bindId", bindId + "");
        params.put("bindStatus", status + "");
        params.put("bindResultDesc", bindResultDesc == null ? "" : bindResultDesc);
        params.put("isCheck", isCheck + "");
        params.put("checkResult", checkResult + "");
        params.put("checkSuggestion", checkSuggestion == null ? "" : checkSuggestion);

        OkHttpUtils
                .post(BaseParameter.NewBaseHost)
                .headers("method", "after-sales.updateBindResult")
                .headers("Content-type", "application/x-www-form-urlencoded")
                .headers("v", "1.0")
                .headers("appKey", "00001")
                .params(params)
                .execute(new UpdateBindStatusCallBack() {
                    // Changing the text here is what enables the click handler set in initView; if
                    // this never runs, tapping the button does nothing.
                    @Override
                    public void onSuccess(UpdateBindStatusModel updateBindStatusModel, Call call, Response response) {
                        // isSuccess is only logged, so the button changes even when the model
                        // reports false.
                        Log.e(TAG, "onSuccess: " + updateBindStatusModel.isSuccess() + ":" + response.isSuccessful());
                        result_submit.setText("结果已上报,点击返回");
                        result_submit.setBackgroundColor(Color.GRAY);
                    }
                });
    }

}
