// Stand-in for the Facebook SDK's login manager: login starts the service's screen for a result,
// which reaches the registered callback through CallbackManager.onActivityResult.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static final int REQUEST_CODE = 0xFB00;
    private static final LoginManager INSTANCE = new LoginManager();
    /**
     * Starts null in this stub, so logInWithReadPermissions throws NullPointerException unless
     * setLoginBehavior was called; the SDK's login manager starts with NATIVE_WITH_FALLBACK.
     */
    private LoginBehavior loginBehavior;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void setLoginBehavior(LoginBehavior loginBehavior) {
        this.loginBehavior = loginBehavior;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.register(REQUEST_CODE, new CallbackManager.Handler<LoginResult>(FacebookActivity.EXTRA_ACCESS_TOKEN, callback) {
            @Override
            protected LoginResult result(String token) {
                return new LoginResult(new AccessToken(token));
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(activity, FacebookActivity.class)
                .putExtra("login_behavior", loginBehavior.name())
                .putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
