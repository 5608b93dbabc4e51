// Stand-in for the Facebook SDK's callback manager: routes the result of the service's screen to
// the callback registered for its request code. OK with the expected value is success, cancelled
// is cancel, anything else is an error.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class CallbackManager {
    private final Map<Integer, Handler<?>> handlers = new HashMap<>();

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public abstract static class Handler<T> {
        private final String key;
        private final FacebookCallback<T> callback;

        protected Handler(String key, FacebookCallback<T> callback) {
            this.key = key;
            this.callback = callback;
        }

        protected abstract T result(String value);

        void deliver(int resultCode, Intent data) {
            String value = data == null ? null : data.getStringExtra(key);
            if (resultCode == Activity.RESULT_OK && value != null) {
                callback.onSuccess(result(value));
            } else if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
            } else {
                String error = data == null ? null : data.getStringExtra(FacebookActivity.EXTRA_ERROR);
                callback.onError(new FacebookException(error == null ? "result " + resultCode : error));
            }
        }
    }

    public void register(int requestCode, Handler<?> handler) {
        handlers.put(requestCode, handler);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Handler<?> handler = handlers.get(requestCode);
        if (handler == null) {
            return false;
        }
        handler.deliver(resultCode, data);
        return true;
    }
}
