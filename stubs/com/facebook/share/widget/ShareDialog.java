// Stand-in for the Facebook SDK's share dialog: show() starts the service's screen for a result,
// which reaches the registered callback through CallbackManager.onActivityResult.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    public static final int REQUEST_CODE = 0xFB01;
    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        callbackManager.register(REQUEST_CODE, new CallbackManager.Handler<Sharer.Result>(FacebookActivity.EXTRA_POST_ID, callback) {
            @Override
            protected Sharer.Result result(String postId) {
                return new Sharer.Result(postId);
            }
        });
    }

    /**
     * This stub always starts FacebookActivity with the link as intent data, whereas the SDK's
     * dialog picks among the native app, a web dialog and a feed dialog.
     */
    public void show(ShareLinkContent content) {
        Intent intent = new Intent(activity, FacebookActivity.class).setData(content.getContentUrl());
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
