// Stand-in for the maker's JS bridge: the plugins named in the app's assets/plugins.properties
// (name=class), and the JavaScript interface through which the page calls them:
// JsBridge.exec(plugin, action, argumentsJson, callbackId). Each call runs on the main thread.
package com.chaos.library;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import ms.plugin.PluginInfo;

import org.json.JSONObject;

public class PluginManager {
    private final Map<String, PluginBase> plugins = new HashMap<>();
    private final WebView webView;

    public PluginManager(Activity activity, WebView webView) throws Exception {
        this.webView = webView;
        Properties registered = new Properties();
        try (InputStream in = activity.getAssets().open("plugins.properties")) {
            registered.load(in);
        }
        for (String name : registered.stringPropertyNames()) {
            PluginInfo info = new PluginInfo(name, registered.getProperty(name));
            plugins.put(name, (PluginBase) Class.forName(info.className)
                    .getConstructor(android.content.Context.class, PluginInfo.class)
                    .newInstance(activity, info));
        }
    }

    @JavascriptInterface
    public void exec(final String plugin, final String action, final String arguments, final String callbackId) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                PluginCallback callback = new PluginCallback(webView, callbackId);
                PluginBase target = plugins.get(plugin);
                if (target == null) {
                    callback.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "no plugin " + plugin));
                    return;
                }
                try {
                    target.exec(action, new JSONObject(arguments == null || arguments.isEmpty() ? "{}" : arguments), callback);
                } catch (Exception e) {
                    callback.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.toString()));
                }
            }
        });
    }

    public void destroy() {
        for (PluginBase plugin : plugins.values()) {
            plugin.destroy();
        }
        plugins.clear();
    }
}
