// Stand-in for the maker's JS bridge: the base of a plugin that the page calls by name.
package com.chaos.library;

import android.content.Context;

import ms.plugin.PluginInfo;

import org.json.JSONObject;

public abstract class PluginBase {
    private final Context context;

    public PluginBase(Context context, PluginInfo pluginInfo) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    protected void destroy() {
    }

    public abstract String getVersion();

    public abstract String exec(String action, JSONObject data, PluginCallback callback);
}
