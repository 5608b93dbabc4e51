/*
 * Handles a notification tap. It logs a click event, opens the app's launcher activity, and after
 * 300 ms opens MainActivity with tab_index carried over and from set to push. It finishes itself
 * immediately.
 */
package com.jalnenor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class NotificationTransferActivity extends Activity {

    /* 打开中心页click */
    private static void eventClick() {
        Bundle bundle = new Bundle();
        bundle.putString("name_s", "_push");
        bundle.putString("action_s", "push_notify_click");
        StatisticLogger.logEvent(67244405, bundle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        eventClick();

        final Intent intentGameCenter = new Intent();
        intentGameCenter.putExtra("tab_index", getIntent().getStringExtra("tab_index"));
        intentGameCenter.putExtra("from", "push");
        intentGameCenter.setClass(this, MainActivity.class);

        // Started first, so the delayed game center start lands after the launcher activity.
        startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName()));
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(intentGameCenter);
            }
        }, 300);
        finish();
    }
}
