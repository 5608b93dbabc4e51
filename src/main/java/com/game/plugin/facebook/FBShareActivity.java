/*
 * Shares a link through the Facebook share dialog. The result reaches the caller either through a
 * static listener or through onActivityResult. start saves the URL and the listener in static
 * fields, and onCreate reads the URL when it shows the dialog. The dialog callback records a
 * result code and notifies the listener. When the base class sees the activity result, onFinish
 * hands that code to setResult and clears the listener.
 */
package com.game.plugin.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

public class FBShareActivity extends FacebookActivity {


    ShareDialog shareDialog;
    /**
     * Static so onCreate can read it; start must set it before the activity is created.
     */
    public static String shareUrl;
    /**
     * Stays 0 if no share callback fires. Otherwise it is 1 on success, RESULT_CANCELED on cancel
     * and -1 on error.
     */
    private int resultCode;

    /**
     * A null listener leaves an earlier listener in place until its share finishes. With no
     * listener and a non-Activity context, the caller gets no result at all.
     */
    public static void start(Context context, String url, ShareListener listener) {
        shareUrl = url;
        Intent intent = new Intent(context, FBShareActivity.class);
        if (listener != null) {
            FBShareActivity.listener = listener;
        } else {
            //没有监听时,由调用方Activity通过onActivityResult接收结果
            if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, 42);
                // Returns before the NEW_TASK flag is added, so the activity is started for a
                // result with request code 42.
                return;
            }
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onFinish() {
        Log.e("FBShareActivity", "destroy  resultCode: " + resultCode);
        // Set before the base class calls finish, so a caller that used startActivityForResult
        // receives this code.
        setResult(resultCode);
        // Clearing the listener stops a later share from reporting to this caller.
        listener = null;
    }

    public static ShareListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shareDialog = new ShareDialog(this);
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {

            @Override
            public void onSuccess(Sharer.Result result) {
                Log.e("FBShareActivity", "onSuccess:" + result.toString());
                resultCode = 1;
                if (listener != null) {
                    listener.onSuccess();
                }

            }

            @Override
            public void onCancel() {
                Log.e("FBShareActivity", "onCancel:");
                resultCode = Activity.RESULT_CANCELED;
                if (listener != null) {
                    listener.onCancel();
                }
            }

            @Override
            public void onError(FacebookException error) {
                resultCode = -1;
                Log.e("FBShareActivity", "onError:" + error.getMessage() + "  " + error);
                if (listener != null) {
                    listener.onError(error.toString());
                }
            }
        });

        // The URL saved by start becomes the content link; a null shareUrl would fail here.
        ShareLinkContent content = new ShareLinkContent.Builder().setContentUrl(Uri.parse(shareUrl)).build();
        shareDialog.show(content);
    }

    public interface ShareListener {

        void onSuccess();

        void onError(String error);

        void onCancel();
    }


}
