/*
 * Relaunches the app's own launcher activity and finishes immediately, so this screen does not
 * stay open.
 */
package com.jalnenor;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class TransferActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName()));
        finish();
    }
}
