/*
 * Stand-in for the QR scanner library's CaptureActivity, which can't be had here (nor a camera to
 * scan with): a plain screen under its name where the code is typed instead of scanned (the field
 * android:id/edit); "确定" hands it on to the device setup screen as the scan's "result", as the
 * scanner hands on what it read.
 */
package com.rock.qrcodelibrary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class CaptureActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final EditText code = new EditText(this);
        code.setId(android.R.id.edit);
        code.setHint("扫码（替身：此处没有相机，请输入设备码）");
        Button ok = new Button(this);
        ok.setText("确定");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent().setClassName(CaptureActivity.this, "com.seldavia.sell.netequipment.activitys.NetEquipmentActivity");
                startActivity(intent.putExtra("result", code.getText().toString().trim()));
                finish();
            }
        });
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.addView(code);
        screen.addView(ok);
        setContentView(screen);
    }
}
