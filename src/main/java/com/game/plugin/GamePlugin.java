/*
 * Answers named actions from the game through exec, mostly by reading or writing one private
 * preferences file: coin balance, invite counters, score, lottery data, arbitrary string keys and
 * the stored login result. Read actions reply through the callback with a string result, while
 * plain write actions send no reply. Facebook login saves its result under login_info, which
 * autoLogin returns as is and logout reads for its cookies before removing it. Other actions build
 * a device and app info JSON or open a store or web link. Screen size and density are read once in
 * the constructor and reused by getBaseInfo.
 */
package com.game.plugin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.chaos.library.PluginBase;
import com.chaos.library.PluginCallback;
import com.chaos.library.PluginResult;
import com.game.plugin.facebook.FBLoginActivity;
import com.game.plugin.facebook.FBShareActivity;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import ms.config.CloudConfigReader;
import ms.device.DeviceUtils;
import ms.plugin.PluginInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class GamePlugin extends PluginBase {
    private static final String TAG = "GamePlugin";

    /**
     * Backing store for every value this plugin keeps, named after the app package with a
     * .v2.playerprefs suffix and opened in private mode.
     */
    private final SharedPreferences mPreferences;
    /**
     * Screen metrics captured once by getScreenInfo from the constructor; later rotation or
     * display changes do not update them.
     */
    private int width;
    private int height;
    private int densityDpi;

    public GamePlugin(Context context, PluginInfo pluginInfo) {
        super(context, pluginInfo);
        mPreferences = context.getSharedPreferences(context.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
        // Has to run here so width, height and densityDpi are set before any getBaseInfo call.
        getScreenInfo(context);
    }

    @Override
    protected void destroy() {
        super.destroy();
    }

    @Override
    public String getVersion() {
        return "1.0.0";
    }

    /**
     * The preference key that holds the coin count is itself configurable: it is read from
     * PlayerPrefsKeyOfCoin, and when that entry is absent the coins live under Gold.
     */
    private String getCoinKey() {
        return mPreferences.getString("PlayerPrefsKeyOfCoin", "Gold");
    }

    private void getCoins(final PluginCallback callback) {
        int coin = mPreferences.getInt(getCoinKey(), 0);
        // A stored negative balance is reported as 0, but the stored value itself is left
        // unchanged.
        if (coin < 0) {
            coin = 0;
        }

        PluginResult r = new PluginResult(PluginResult.Status.OK, coin + "");
        r.setKeepCallback(true);
        callback.sendPluginResult(r);
    }

    /*
    save new coins newCoins
     */
    private void saveNewCoins(JSONObject object) {
        // Adds newCoins to the balance after clamping a negative stored balance to 0. For example,
        // stored -5 plus newCoins 10 saves 10, and stored 20 plus newCoins -30 saves -10, which
        // getCoins then reports as 0. A missing or non-integer newCoins is only logged, and
        // nothing is written.
        try {
            int coin = object.getInt("newCoins");

            int curCoin = mPreferences.getInt(getCoinKey(), 0);

            if (curCoin < 0) {
                curCoin = 0;
            }

            curCoin += coin;

            mPreferences.edit().putInt(getCoinKey(), curCoin).apply();

        } catch (JSONException e) {
            Log.e(TAG, "保存金币异常：" + e.getMessage());
        }
    }

    /**
     * Clears local cookies, then on a background thread posts the stored appid to the logout
     * endpoint with the cookies saved at login, and drops login_info. The request runs on its own
     * thread because Android rejects network I/O on the main thread, so this method returns before
     * the request finishes.
     */
    private void logout() {
        CookieSyncer.clear(getContext());

        new Thread(new Runnable() {
            @Override
            public void run() {
                String urlPath = "https://account.example" + "/v2/user/logout";
                // Falls back to -1 when no appid was stored.
                String appid = mPreferences.getString("appid", "-1");
                String loginInfo = mPreferences.getString("login_info", "");
                String cookies = "";
                // login_info defaults to an empty string, which fails to parse as JSON; the
                // exception is printed and the request goes out with an empty cookie header.
                if (loginInfo != null) {
                    try {
                        JSONObject jobj = new JSONObject(loginInfo);
                        cookies = jobj.getString("cookies");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                HttpURLConnection connection = null;
                try {
                    URL url = new URL(urlPath);
                    connection = (HttpURLConnection) url.openConnection();

                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    connection.setRequestMethod("POST");

                    connection.setUseCaches(false);
                    connection.setInstanceFollowRedirects(true);

                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    connection.setRequestProperty("cookie", cookies);
                    connection.connect();

                    DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
                    dos.writeBytes("app_id=" + URLEncoder.encode(appid, "UTF-8"));

                    dos.flush();
                    dos.close();

                    // 读取返回数据
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    // The response body is only logged line by line, and its content has no effect
                    // on whether the local login is cleared.
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        Log.i(TAG, "logout: " +line);
                    }
                    reader.close();

                    connection.disconnect();

                    mPreferences.edit().remove("login_info").apply();
                } catch (IOException e) {
                    e.printStackTrace();
                    // login_info is removed on an I/O failure as well as on success, so the local
                    // session ends even when the server cannot be reached.
                    mPreferences.edit().remove("login_info").apply();
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * Returns the raw stored Facebook login result, or an empty string when none is saved, without
     * checking it or contacting the server.
     */
    private void autoLogin(final PluginCallback callback) {
        String data = mPreferences.getString("login_info", "");
        PluginResult r = new PluginResult(PluginResult.Status.OK, data);
        callback.sendPluginResult(r);
    }

    /**
     * The client id comes from cloud config. Each listener outcome sends one result: OK with the
     * login result (also saved as login_info), ERROR with the message, or NO_RESULT on cancel.
     */
    private void loginByFacebook(final PluginCallback p) {
        FBLoginActivity.start(CloudConfigReader.getClientId(), getContext(), new FBLoginActivity.LoginListener() {

            @Override
            public void onSuccess(String result) {
                // Toasts go through toastOnMainThread, which posts to the main looper, so they
                // show whichever thread calls the listener.
                toastOnMainThread("Login Succeed");
                mPreferences.edit().putString("login_info", result).apply();
                PluginResult r = new PluginResult(PluginResult.Status.OK, result);
                p.sendPluginResult(r);
            }

            @Override
            public void onError(String error) {
                toastOnMainThread("Login Error");
                PluginResult r = new PluginResult(PluginResult.Status.ERROR, error);
                p.sendPluginResult(r);
            }

            @Override
            public void onCancel() {
                toastOnMainThread("Login Canceled");
                PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
                p.sendPluginResult(r);
            }
        });
    }

    /**
     * Same three-outcome reply as loginByFacebook, but here the toasts are created directly in the
     * listener, on whatever thread calls it.
     */
    private void shareByFacebook(String deep_link, final PluginCallback callback) {
        FBShareActivity.start(getContext(), deep_link, new FBShareActivity.ShareListener() {

            @Override
            public void onSuccess() {
                Toast.makeText(getContext(), "Sharing Successfully", Toast.LENGTH_SHORT).show();
                callback.sendPluginResult(new PluginResult(PluginResult.Status.OK));
            }

            @Override
            public void onError(String error) {
                Toast.makeText(getContext(), "Sharing Failed", Toast.LENGTH_SHORT).show();
                callback.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, error));
            }

            @Override
            public void onCancel() {
                Toast.makeText(getContext(), "Sharing Canceled", Toast.LENGTH_SHORT).show();
                callback.sendPluginResult(new PluginResult(PluginResult.Status.NO_RESULT));
            }
        });
    }

    private void getUserScore(final PluginCallback callback) {
        // When no ranking score has been stored, the reply is the string -1.
        int score = mPreferences.getInt("ranking_score", -1);
        PluginResult r = new PluginResult(PluginResult.Status.OK, score + "");
        r.setKeepCallback(true);
        callback.sendPluginResult(r);
    }

    /**
     * Ends an invite round: the per-round count goes to 0, and the current total is copied to
     * last_total_invite_number as a baseline. The first-install flag is then removed, so
     * invitedFirstInstall answers 0 afterward.
     */
    private void updateInviteCount() {
        mPreferences.edit().putInt("this_time_invite_number", 0).apply();
        int current = mPreferences.getInt("total_invite_number", 0);
        mPreferences.edit().putInt("last_total_invite_number", current).apply();

        clearInvitedFirstInstall();
    }

    private void clearInvitedFirstInstall() {
        mPreferences.edit().remove("invited_first_install").apply();
    }

    private void getTotalInviteCount(final PluginCallback callback) {
        int num = mPreferences.getInt("total_invite_number", 0);
        PluginResult r = new PluginResult(PluginResult.Status.OK, num + "");
        r.setKeepCallback(true);
        callback.sendPluginResult(r);
    }

    private void getThisTimeInviteCount(final PluginCallback callback) {
        int num = mPreferences.getInt("this_time_invite_number", 0);
        PluginResult r = new PluginResult(PluginResult.Status.OK, num + "");
        r.setKeepCallback(true);
        callback.sendPluginResult(r);
    }

    private void invitedFirstInstall(final PluginCallback callback) {
        // The flag is sent as 1 or 0, and an absent flag counts as false.
        boolean b = mPreferences.getBoolean("invited_first_install", false);
        PluginResult r = new PluginResult(PluginResult.Status.OK, b ? "1" : "0");
        r.setKeepCallback(true);
        callback.sendPluginResult(r);
    }

    /**
     * A null or empty key skips the lookup and replies with an empty string. A key that is not
     * stored also yields an empty string, so the caller cannot tell the two cases apart.
     */
    private void getValueByKey(String key, final PluginCallback callback) {
        String data = "";
        if (!TextUtils.isEmpty(key)) {
            data = mPreferences.getString(key, "");
        }
        PluginResult r = new PluginResult(PluginResult.Status.OK, data);
        r.setKeepCallback(true);
        callback.sendPluginResult(r);
    }

    private void setValueByKey(String key, String value) {
        // Uses commit, which writes synchronously, unlike the apply calls elsewhere; the value can
        // be read back through getValueByKey with the same key.
        mPreferences.edit().putString(key, value).commit();
    }

    /**
     * Stores the remaining count and then stamps last_lottery_time, so every update of the count
     * also refreshes the timestamp.
     */
    private void setLotteryLeftTimes(int value) {
        mPreferences.edit().putInt("cloud_lottery_left_times", value).commit();
        setLastLotteryTime();
    }

    private void setLastLotteryTime() {
        Calendar calendar = Calendar.getInstance();
        Date date = calendar.getTime();

        // Local time in the default time zone and locale, formatted as year-month-day and then
        // hour:minute:second in 24-hour form, and stored as a string.
        String sDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(date);

        setValueByKey("last_lottery_time", sDate);
    }

    /**
     * Collects app, device and screen data into one JSON reply. Several fields are sent as fixed
     * empty strings or 0, and requestId is a fresh random UUID on every call. Screen values are
     * the ones captured at construction. If a put throws, the fields added before it are still
     * sent.
     */
    private void getBaseInfo(final PluginCallback p) {
        JSONObject object = new JSONObject();

        try {
            //广告标识置空
            object.put("idfa", "");
            object.put("aaid", "");
            object.put("osType", "1");
            object.put("channelId", CloudConfigReader.getChannelId());
            //游戏版本号
            object.put("versionCode", CloudConfigReader.getVersionCode());
            //游戏版本名
            object.put("versionName", CloudConfigReader.getVersionName());
            //广告中心版本
            object.put("sdk", "");
            // 包名
            object.put("packageName", getContext().getPackageName());
            //安装来源地
            object.put("installSource", CloudConfigReader.getInstallSource());
            //安装时间
            object.put("installTime", CloudConfigReader.getInstallTime());
            //更新时间
            object.put("updateTime", CloudConfigReader.getUpdateTime());
            // 特性标签集
            object.put("productTag", "");
            //设备型号
            object.put("model", Build.MODEL);
            //设备厂商
            object.put("manufacturer", Build.MANUFACTURER);
            //屏幕宽度
            object.put("screenWidth", width);
            //屏幕高度
            object.put("screenHeight", height);
            object.put("screenDpi", densityDpi);
            //操作系统版本
            object.put("os", Build.VERSION.RELEASE);
            // 网络类型
            object.put("net", "");
            //流量提供商
            object.put("carrier", "");
            //语言国家代码
            object.put("ccode", DeviceUtils.getCountryCode(getContext()));
            //语言_国家代码
            object.put("locale", getLocale());
            //是否限制广告跟踪
            object.put("isLimitadTracking", "0");
            object.put("COPPA", "0");
            // 每次请求申请的唯一值
            object.put("requestId", UUID.randomUUID());
            // 广告SDK版本
            object.put("adsdkversion", "");
            //假的Ip地址
            object.put("fakeIp", "");
            object.put("fakeEip", "");
            //是否投广告测试标
            object.put("ad_test", "0");
            object.put("testposid", "");

            object.put("clientId", CloudConfigReader.getClientId());
            //用户登录的appid
            object.put("appid", mPreferences.getString("appid", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        PluginResult result = new PluginResult(PluginResult.Status.OK, object.toString());
        result.setKeepCallback(true);
        p.sendPluginResult(result);
    }

    private void toOfficialWebsite(String url) {
        // Reuses the store routine, so an http or https URL is tried in the Play Store app first
        // and in any matching app otherwise.
        toGooglePlay(url);
    }

    /**
     * Maps a store URI scheme to a web URL template whose %s receives the original query. Only
     * market is mapped, and the map cannot change after the static block.
     */
    private static final Map<String,String> STORE_SCHEME_TO_URL_MAP;

    static{
        Map<String, String> url_map = new HashMap<String, String>();
        url_map.put("market", "https://play.google.com/store/apps/details?%s");
        STORE_SCHEME_TO_URL_MAP = Collections.unmodifiableMap(url_map);
    }

    /**
     * Tries the Play Store app first by pinning the intent to its package. If nothing resolves, a
     * market URI is rewritten to the store web page, an http or https URI is handed to any app,
     * and other schemes only show a toast. Every started intent carries FLAG_ACTIVITY_NEW_TASK
     * because the plugin context need not be an Activity.
     */
    private void toGooglePlay(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            intent.setPackage("com.android.vending");
            if (intent.resolveActivity(getContext().getPackageManager()) == null) {
                if (STORE_SCHEME_TO_URL_MAP.containsKey(intent.getScheme())) {
                    String webUrl = String.format(STORE_SCHEME_TO_URL_MAP.get(intent.getScheme()), intent.getData().getQuery());
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
                    if (webIntent.resolveActivity(getContext().getPackageManager()) == null) {
                        Toast.makeText(getContext(), "You don't have an app market installed, not even a browser!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    intent = webIntent;
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } else if (intent.getScheme().startsWith("http") || intent.getScheme().startsWith("https")) {
                   //用浏览器打开
                    Intent openWebIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // startsWith("http") already matches https. This intent is started without a
                    // resolve check, so if no app handles it the catch below shows the toast.
                    intent = openWebIntent;
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } else {
                    Toast.makeText(getContext(), "Opening Google play failed!", Toast.LENGTH_SHORT).show();
                    return;
                }
            } else {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            getContext().startActivity(intent);
        } catch (Exception e) {
            // Any exception ends here with the no-market toast. That includes a URL without a
            // scheme, whose null scheme fails at startsWith.
            Toast.makeText(getContext(), "You don't have an app market installed, not even a browser!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds language_country from the default locale and lowercases it with English rules, so the
     * result does not depend on the device's own casing rules. For example, en and US give en_us,
     * and a locale without a country gives en_.
     */
    private String getLocale() {
        String locale = "";
        Locale loc = Locale.getDefault();
        if (loc == null) {
            return "";
        }
        locale = loc.getLanguage() + "_" + loc.getCountry();
        try {
            locale = locale.toLowerCase(Locale.ENGLISH);
        } catch (NoSuchFieldError e) {
            locale = "";
        }
        return locale;
    }

    /**
     * Dispatches on the action name, and unknown actions do nothing. When a required field is
     * missing from data, the JSONException is printed and that action neither runs nor replies.
     * The return value is always null, so results reach the game only through the callback.
     */
    @Override
    public String exec(String action, JSONObject data, PluginCallback callback) {
        Log.v(TAG, "exec JSONArray action=" + action + " object=" + data);

        if ("getCoins".equals(action)) {
            getCoins(callback);
        } else if ("saveNewCoins".equals(action)) {
            saveNewCoins(data);
        } else if ("getTotalInviteCount".equals(action)) {
            getTotalInviteCount(callback);
        } else if ("getThisTimeInviteCount".equals(action)) {
            getThisTimeInviteCount(callback);
        } else if ("invitedFirstInstall".equals(action)) {
            invitedFirstInstall(callback);
        } else if ("updateInviteCount".equals(action)) {
            updateInviteCount();
        } else if ("loginByFacebook".equals(action)) {
            loginByFacebook(callback);
        } else if ("autoLogin".equals(action)) {
            autoLogin(callback);
        } else if ("shareByFacebook".equals(action)) {
            try {
                shareByFacebook(data.getString("deep_link"), callback);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if ("logout".equals(action)) {
            logout();
        } else if ("toGooglePlay".equals(action)) {
            try {
                toGooglePlay(data.getString("url"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if ("toOfficialWebsite".equals(action)) {
            try {
                toOfficialWebsite(data.getString("url"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if ("getValueByKey".equals(action)) {
            try {
                getValueByKey(data.getString("game_center_key"), callback);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if ("getUserScore".equals(action)) {
            getUserScore(callback);
        } else if ("getBaseInfo".equals(action)) {
            getBaseInfo(callback);
        } else if ("setValueByKey".equals(action)) {
            try {
                setValueByKey(data.getString("game_center_key"), data.getString("game_center_value"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if ("setLotteryLeftTimes".equals(action)) {
            try {
                setLotteryLeftTimes(data.getInt("game_center_value"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    private void getScreenInfo(Context context) {
        // Reads the size and density of the default display as getMetrics reports them at call
        // time.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        width = displayMetrics.widthPixels;
        height = displayMetrics.heightPixels;
        densityDpi = displayMetrics.densityDpi;
    }

    private void toastOnMainThread(final String msg) {
        // Posts the toast to the main looper, so callers on any thread can show it.
        new Handler(getContext().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
