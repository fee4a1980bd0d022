/*
 * Displays a fixed privacy policy page in a WebView, with a back button that closes the activity.
 */
package com.seldavia.sell.netequipment.activitys;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.seldavia.sell.netequipment.R;

public class PrivacyActivity extends AppCompatActivity {


    private WebView mwebview;
    private ImageView back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_privacy);
        mwebview = (WebView) findViewById(R.id.mwebview);

        mwebview.setWebChromeClient(new WebChromeClient());

        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser; WebChromeClient handles page UI events such as titles and progress.
        mwebview.setWebViewClient(new WebViewClient());
        mwebview.loadUrl("http://account.appvendor.example/html/privacypolicy.html");
        WebSettings webSettings = mwebview.getSettings();

        // JavaScript is enabled and caching is off, so each visit fetches the page again; gesture
        // zoom is allowed while the on-screen zoom buttons stay hidden.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);//不使用缓存
        webSettings.setSupportZoom(true);//支持缩放

        webSettings.setBuiltInZoomControls(true);//设置内置的缩放控件。

        webSettings.setDisplayZoomControls(false);//隐藏原生的缩放控件

        back = (ImageView) findViewById(R.id.back);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
