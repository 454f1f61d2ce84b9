/*
 * Starts session tracking in onCreate with default settings, so tracking begins while this first
 * activity is being created.
 */
package com.tencent.tmgp.qqkp;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.bugly.BuglyStrategy;
import com.tencent.bugly.crashreport.biz.AppSessionTracker;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSessionTracker.init(this, new BuglyStrategy());
    }
}
