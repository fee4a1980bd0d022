package com.seldavia.test.commonlibrary;

import android.support.v7.app.AppCompatActivity;

/**
 * The base of the library's screens, on the app's AppCompat theme.
 */
public class BaseActivity extends AppCompatActivity {
}
