// Stand-in for the maker's JS bridge: one answer of a plugin to the page.
package com.chaos.library;

public class PluginResult {
    public enum Status {
        NO_RESULT, OK, ERROR
    }

    final Status status;
    final String message;
    boolean keepCallback;

    public PluginResult(Status status) {
        this(status, null);
    }

    public PluginResult(Status status, String message) {
        this.status = status;
        this.message = message;
    }

    public void setKeepCallback(boolean keepCallback) {
        this.keepCallback = keepCallback;
    }
}
