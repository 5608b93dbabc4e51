// Stand-in for the maker's JS bridge: the base of a plugin that the page calls by name.
package com.chaos.library;

import android.content.Context;

import ms.plugin.PluginInfo;

import org.json.JSONObject;

public abstract class PluginBase {
    private final Context context;
    private final PluginInfo pluginInfo;

    public PluginBase(Context context, PluginInfo pluginInfo) {
        this.context = context;
        this.pluginInfo = pluginInfo;
    }

    public Context getContext() {
        return context;
    }

    protected void destroy() {
    }

    public abstract String getVersion();

    public abstract String exec(String action, JSONObject data, PluginCallback callback);
}
