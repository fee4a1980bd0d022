/*
 * Shows the screen after a bind completes: an intent extra picks which of two panels is visible,
 * and a scan-code image is loaded from the after-sales resource endpoint. onCreate wires the views
 * first and then starts the request, so scan_code_img exists when Picasso loads the returned URL
 * into it. Both the back button and the bind history link open BindedActivity and close this page.
 */
package com.seldavia.sell.netequipment.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.model.HttpParams;
import com.lzy.okhttputils.request.PostRequest;
import com.seldavia.sell.netequipment.R;
import com.seldavia.sell.netequipment.callback.GetScanCodeCallBack;
import com.seldavia.sell.netequipment.models.GetScanCodeModel;
import com.seldavia.test.commonlibrary.BaseParameter.BaseParameter;
import com.squareup.picasso.Picasso;

import okhttp3.Call;
import okhttp3.Response;

public class BindedSuccessActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * 任一联和电热联出现的页面
     */

    private LinearLayout ranre_layout, dianre_layout;
    private int type;
    private ImageView back;
    private TextView bind_history;
    private ImageView scan_code_img;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_binded);
        initView();
        getImgFromNet();
    }

    private void initView() {
        // -1 is the default when the extra is missing; in that case, and for any value other than
        // 0 or 1, both panels keep the visibility set in the layout.
        type = getIntent().getIntExtra("type", -1);//判断是否进行绑定电热联
        back = (ImageView) findViewById(R.id.back);
        dianre_layout = (LinearLayout) findViewById(R.id.dianre_layout);
        ranre_layout = (LinearLayout) findViewById(R.id.ranre_layout);
        scan_code_img = (ImageView) findViewById(R.id.scan_code_img);
        bind_history = (TextView) findViewById(R.id.bind_history);

        back.setOnClickListener(this);
        bind_history.setOnClickListener(this);

        if (type != -1) {
            // 0 shows dianre_layout and 1 shows ranre_layout; each branch hides the other panel.
            if (type == 0) {
                dianre_layout.setVisibility(View.VISIBLE);
                ranre_layout.setVisibility(View.GONE);
            } else if (type == 1) {
                ranre_layout.setVisibility(View.VISIBLE);
                dianre_layout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.back || view.getId() == R.id.bind_history) {
            Intent intent = new Intent();
            // The target is named by string, so it is resolved at run time within this app's
            // package; finish removes this page, so going back does not return to it.
            intent.setClassName(this, "com.seldavia.sell.aftersalesregister.activitys.BindedActivity");
            startActivity(intent);
            finish();
        }
    }

    void getImgFromNet() {
        HttpParams par = new HttpParams();

        // Requests the resource identified as uplusapp; GetScanCodeCallBack parses the response
        // into a GetScanCodeModel.
        par.put("resourceId", "uplusapp");
        OkHttpUtils.post(BaseParameter.NewBaseHost)
                .headers("method", "after-sales.resource")
                .headers("Content-type", "application/x-www-form-urlencoded")
                .headers("v", "1.0")
                .headers("appKey", "00001")
                .params(par)
                .execute(new GetScanCodeCallBack() {
                    @Override
                    public void onSuccess(GetScanCodeModel getScanCodeModel, Call call, Response response) {
                        // The parent callback runs first; then the URL from getData().getUr() is
                        // loaded into scan_code_img.
                        super.onSuccess(getScanCodeModel, call, response);
                        Picasso.with(BindedSuccessActivity.this).load(getScanCodeModel.getData().getUr()).into(scan_code_img);
                    }
                });
    }
}
