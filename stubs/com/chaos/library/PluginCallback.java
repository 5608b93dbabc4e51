// Stand-in for the maker's JS bridge: sends a plugin's results back to the page, on the main
// thread, as JsBridge.onResult({callbackId, status, message, keepCallback}).
package com.chaos.library;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginCallback {
    private final WebView webView;
    private final String callbackId;

    public PluginCallback(WebView webView, String callbackId) {
        this.webView = webView;
        this.callbackId = callbackId;
    }

    public void sendPluginResult(PluginResult result) {
        final JSONObject answer = new JSONObject();
        try {
            answer.put("callbackId", callbackId);
            answer.put("status", result.status.name());
            answer.put("message", result.message);
            answer.put("keepCallback", result.keepCallback);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript("JsBridge.onResult(" + answer + ");", null);
            }
        });
    }
}
