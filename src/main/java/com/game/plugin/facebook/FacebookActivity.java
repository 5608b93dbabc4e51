/*
 * Base for the Facebook screens. It creates the SDK callback manager, starts the SDK if needed and
 * forwards activity results to it. Unless finishOnResult is cleared, it then calls the subclass's
 * onFinish and closes the activity.
 */
package com.game.plugin.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;

public abstract class FacebookActivity extends Activity {
    protected CallbackManager callbackManager;
    //是否在结果后关闭activity,如果为false可以在外部定制关闭方法
    protected boolean finishOnResult = true;
    //finish()前的流程
    protected abstract void onFinish();

    protected void logMessage(String subTag, String message) {
        Log.d(subTag, message);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding lets the SDK deliver login or share results to the callbacks that subclasses
        // registered on callbackManager.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        if (finishOnResult) {
            onFinish();
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses register their callbacks on this manager, so they must call super.onCreate
        // first.
        callbackManager = CallbackManager.Factory.create();
        // Starts the SDK only once per process.
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(getApplicationContext());
        }
    }
}
