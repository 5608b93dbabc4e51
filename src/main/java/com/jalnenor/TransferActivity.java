package com.jalnenor;

import android.os.Bundle;
import android.support.v4.app.h;

public class TransferActivity extends h {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName()));
        finish();
    }
}
