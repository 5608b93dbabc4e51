/*
 * Signs the player in with Facebook and then registers the resulting access token with the game
 * account server. start stores a shared static listener and launches the activity with the client
 * id. onCreate registers a login callback and opens the Facebook login. The base class forwards
 * the login result and then finishes the activity, so a successful login only starts a worker
 * thread. That thread POSTs a form body built from a stored app id, the client id and the token.
 * It parses the JSON reply, copies any session cookies into the reply data and into the cookie
 * store, and reports to the listener.
 */
package com.game.plugin.facebook;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.game.plugin.CookieSyncer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class FBLoginActivity extends FacebookActivity {

    /**
     * Base address of the account server; the register request appends its path to it.
     */
    public static final String serverUrl = "https://account.gamehub.example";

    /**
     * Static so the caller's callback can reach this separately started activity; start
     * overwrites it, so only the latest caller is notified.
     */
    public static LoginListener listener;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context, such as an application context, start
     * this activity.
     */
    public static void start(final String clientId, Context context, LoginListener listener) {
        FBLoginActivity.listener = listener;
        Intent intent = new Intent(context, FBLoginActivity.class);
        intent.putExtra("client_id", clientId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

    }

    /**
     * Nothing runs here before the base class finishes the activity after the login result.
     */
    @Override
    protected void onFinish() {

    }

    /**
     * Builds the form-encoded POST body. account_type is fixed at 3, key_need at 0, and auth_code
     * is sent as the two quote characters. cr is a fresh 16-character random id on each call. With
     * no stored app id the body starts "account_type=3&app_id=-1&access_token=…".
     */
    private String buildParams(String appId, String clientId, String accessToken) {
        return "account_type=" + 3 + "&app_id=" + appId + "&access_token=" + accessToken
                + "&auth_code=''" + "&key_need=" + 0 + "&cr=" + randomId() + "&client_id=" + clientId;
    }


    /**
     * The request runs on its own thread because Android forbids network access on the main
     * thread. Every outcome reports to the static listener from that worker thread, not the UI
     * thread.
     */
    private Runnable createRegisterTask(final String clientId, final String token) {
        return new Runnable() {
            @Override
            public void run() {
                HttpURLConnection mConn = null;
                OutputStream mOut = null;
                InputStream mIn = null;
                try {
                    URL u = new URL(serverUrl + "/v2/user/register");
                    mConn = (HttpURLConnection) u.openConnection();
                    mConn.setInstanceFollowRedirects(true);
                    // This static setter changes the default for every HttpURLConnection that the
                    // process creates later, not only this one.
                    HttpURLConnection.setFollowRedirects(true);
                    mConn.setRequestMethod("POST");
                    mConn.setDoOutput(true);
                    mConn.setConnectTimeout(10 * 1000);
                    mOut = mConn.getOutputStream();
                    if (mOut != null) {
                        // The app id comes from a private preferences file named after the
                        // package. If no "appid" key is stored, "-1" is sent.
                        SharedPreferences sp = getSharedPreferences(getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
                        String appid = sp.getString("appid", "-1");
                        Log.d("FBLoginActivity", "run: appId:" + appid);
                        String params = buildParams(appid, clientId, token);
                        Log.e("FBLoginActivity", "params: app_id=" + appid + "&client_id=" + clientId);
                        mOut.write(params.getBytes());
                    }
                    logMessage("FBLoginActivity", "开始连接");
                    mConn.connect();
                    logMessage("FBLoginActivity", "连接成功:" + mConn.getResponseCode());
                    // getResponseCode waits for the reply. Only status 200 is read further, and
                    // any other status reports the same network error that exceptions produce.
                    int statusCode = mConn.getResponseCode();
                    if (statusCode == 200) {
                        //成功
                        mIn = mConn.getInputStream();
                        byte[] data = StreamUtils.readFully(mIn);
                        String response = new String(data);
                        if (!TextUtils.isEmpty(response)) {
                            JSONObject resp = new JSONObject(response);
                            // getString throws if "error_code" is absent, so such a reply ends in
                            // the catch block as a network error. Only the string "0" counts as
                            // success.
                            String errorCode = resp.getString("error_code");
                            if ("0".equals(errorCode)) {
                                // A missing "data" object throws here and is also reported through
                                // the catch block.
                                JSONObject dataObj = resp.getJSONObject("data");
                                if (dataObj != null) {
                                    Map<String, List<String>> map = mConn.getHeaderFields();
                                    if (map != null) {
                                        List<String> cookies = map.get("Set-Cookie");
                                        if (cookies != null && !cookies.isEmpty()) {
                                            // Several Set-Cookie headers are joined with ";", for
                                            // example ["a=1; Path=/", "b=2"] becomes "a=1;
                                            // Path=/;b=2".
                                            String cookie = TextUtils.join(";", cookies);
                                            if (!TextUtils.isEmpty(cookie)) {
                                                dataObj.put("cookies", cookie);//登录后信息
                                                // The same joined cookie string is synced to both
                                                // domains, so pages on either one share the session.
                                                CookieSyncer.sync(FBLoginActivity.this, ".gameportal.example", cookie);
                                                CookieSyncer.sync(FBLoginActivity.this, ".gamehub.example", cookie);
                                            }
                                        }

                                    }
                                    if (listener != null) {
                                        // The listener gets the server's data object as JSON text,
                                        // with a "cookies" field when any were set.
                                        listener.onSuccess(dataObj.toString());
                                    }
                                    FBLoginActivity.this.finish();
                                } else {
                                    if (listener != null) {
                                        listener.onError("返回的data为空");
                                    }
                                }
                            } else {
                                if (listener != null) {
                                    listener.onError("服务器接口错误");
                                }
                            }
                        } else {
                            if (listener != null) {
                                listener.onError("网络错误");
                            }
                        }
                    } else {
                        if (listener != null) {
                            listener.onError("网络错误");
                        }
                    }
                } catch (Exception e) {
                    Log.e("FBLoginActivity", String.valueOf(e.getMessage()));
                    if (listener != null) {
                        listener.onError("网络错误");
                    }
                } finally {
                    // Runs on every path. It closes whichever streams were opened and then
                    // releases the connection.
                    try {
                        if (mOut != null) {
                            mOut.flush();
                            mOut.close();
                        }
                        if (mIn != null) {
                            mIn.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (mConn != null) {
                        mConn.disconnect();
                    }
                }
            }
        };
    }

    /**
     * Takes the token string from the Facebook AccessToken and runs the register request on a new
     * thread.
     */
    public void registerWithToken(final String clientId, AccessToken token) {
        new Thread(createRegisterTask(clientId, token.getToken())).start();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LoginManager manager = LoginManager.getInstance();
        // Uses the installed Facebook app when it can, otherwise the SDK's fallback login.
        manager.setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
        // The client id comes from the intent extra set by start. It is captured here for the
        // success callback.
        final String clientId = getIntent().getStringExtra("client_id");
        // These callbacks fire only when the base class passes the login result to
        // callbackManager.
        manager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                logMessage("FBLoginActivity", "Facebook Login Success");
                // Success does not finish here; the register thread reports the result once the
                // server replies.
                registerWithToken(clientId, result.getAccessToken());
            }

            @Override
            public void onCancel() {
                logMessage("FBLoginActivity", "Facebook Login Cancel");
                if (listener != null) {
                    listener.onCancel();
                }
                FBLoginActivity.this.finish();
            }

            @Override
            public void onError(FacebookException error) {
                logMessage("FBLoginActivity", "Facebook Login error " + error.getMessage());
                if (listener != null) {
                    listener.onError(error.toString());
                }
                FBLoginActivity.this.finish();
            }
        });
        // Asks only for the public_profile permission.
        manager.logInWithReadPermissions(this, Collections.singletonList("public_profile"));
    }


    /**
     * Joins the first three groups of a random UUID, which hold 8, 4 and 4 hex digits. For example
     * "123e4567-e89b-12d3-a456-426614174000" gives "123e4567e89b12d3".
     */
    public static String randomId() {
        String uuid = UUID.randomUUID().toString();
        String[] mIds = uuid.split("-");
        return mIds[0] + mIds[1] + mIds[2];
    }

    /**
     * Result callback for the whole sign-in. onSuccess receives the server's data JSON text;
     * onError receives a message or a Facebook exception's text.
     */
    public interface LoginListener {
        void onSuccess(String response);

        void onError(String error);

        void onCancel();
    }
}
