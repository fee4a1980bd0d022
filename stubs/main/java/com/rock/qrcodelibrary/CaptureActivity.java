/*
 * Stand-in for the QR scanner library's CaptureActivity, which can't be had here (nor a camera to
 * scan with): a plain screen under its name, so that the app's scan entries open it.
 */
package com.rock.qrcodelibrary;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class CaptureActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("扫码（替身：此处没有相机）");
        setContentView(text);
    }
}
