/*
 * Preloads the game center web page in an offscreen WebView and copies cloud config values into
 * that page's localStorage. initCloud sets up the WebView and loads the configured https home
 * address, or the built-in default. It then arms three triggers: page finished, progress 100, and
 * a 3500 ms timeout. Each trigger calls loadCloud while the static isCloudLoaded flag is false.
 * loadCloud reads every key, replaces non-numeric values of numeric keys with their defaults, and
 * writes all pairs by script. Each constant below is both the config lookup key and the
 * localStorage item name.
 */
package com.jalnenor;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

import ms.cloudconfig.CloudConfigReader;

public class MachbirdCloud {

    private final static String TAG = "MachbirdCloud";
    /**
     * Static, so every initCloud call shares it. Each call resets it to false, and only the two
     * page callbacks set it true, never the timeout.
     */
    private static boolean isCloudLoaded = false;

    // 应用添加好友推荐延迟弹出时间
    public static final String MACHBIRD_GAMECENTER_ENTRY_INVITE_GUIDE_TIME = "rPjyUz5";

    // 应用添加好友推荐图标
    public static final String MACHBIRD_GAMECENTER_ENTRY_INVITE_GUIDE_ICON = "nPBH917";

    // 应用渠道推广页奖励文案图标
    public static final String MACHBIRD_GAMECENTER_INVITE_REWARD_TITLE_ICON = "wFnfTz";

    // 应用渠道推广页，用户邀请成功后奖励的金币数量
    public static final String MACHBIRD_GAMECENTER_INVITE_AWARD_NUM = "XH6C80d";

    // 应用渠道推广页，用户邀请成功后奖励的金币icon
    public static final String MACHBIRD_GAMECENTER_INVITE_AWARD_ICON = "vMJMaA";

    // 应用渠道推广页，用户邀请成功后标题截图
    public static final String MACHBIRD_GAMECENTER_INVITE_INITIAL_TITLE_ICON = "QPcpcoG";

    // 入口按钮是否启用
    public static final String MACHBIRD_GAMECENTER_ENTRY_LOGOBUTTON_ENABLE = "gV6FKc";

    // H5地址
    public static final String MACHBIRD_GAMECENTER_H5_LINKS = "raiibms";

    // 游戏中心推荐banner
    public static final String MACHBIRD_GAMECENTER_INVITE_RECOMMENT_BANNER = "cuP74t";

    // 应用邀请好友按钮显示时间
    public static final String MACHBIRD_GAMECENTER_ENTRY_INVITE_GUIDE_FREQUENCY = "uHstZrU";

    // 点击应用添加好友后链接
    public static final String MACHBIRD_GAMECENTER_ENTRY_INVITE_APPLINKS = "e265qB";

    /**
     * Read in loadCloud with the default "NULL" and stored as read, without validation.
     */
    public static final String MACHBIRD_GAMECENTER_ENTRY_INVITE_REPORT = "oZQUpi";

    // 游戏频道激励视频累计奖励
    public static final String MACHBIRD_GAMECENTER_ENTRY_BOX_AWARD = "y9Ew52";

    // 游戏频道激励视频广告ID
    public static final String MACHBIRD_GAMECENTER_VIDEO_ADID = "7BK1Ud";

    // 游戏中心页面激励视频累计次数
    public static final String MACHBIRD_GAMECENTER_BOX_TIMES = "GHVeFEC";

    // 游戏开始时广告接口配置
    public static final String MACHBIRD_GAMECENTER_AD_INTERFACE_CFG = "bP2SxYU";

    // 首页视频广告接口配置
    public static final String MACHBIRD_GAMECENTER_VIDEO_INTERFACE_CFG = "KGkFxbq";

    // 视频广告列表类型
    public static final String MACHBIRD_GAMECENTER_VIDEO_LIST_TYPE = "RaxbVgF";

    // 游戏结束页面广告ID
    public static final String MACHBIRD_GAMECENTER_GAMEOVER_ADID = "waYg8KD";

    // 是否开启游戏结束页面推荐
    public static final String MACHBIRD_GAMECENTER_GAMEOVER_RECOMMEND = "qatEyV1";

    // 游戏频道激励视频累计间隔
    public static final String MACHBIRD_GAMECENTER_BOX_INTERVAL = "AGcTku";

    // 游戏频道激励视频累计时间
    public static final String MACHBIRD_GAMECENTER_BOX_SHOW_TIME = "dPkleB6";

    // 游戏页面facebook
    public final static String MACHBIRD_GAMECENTER_GAME_FACEBOOK = "8aVnJFy";

    // 首页任务奖励
    public final static String MACHBIRD_GAMECENTER_HOME_MISSION_AWARD = "7PXswh7";

    /**
     * Must be called on a thread with a Looper, because new Handler() binds to the caller's looper
     * and throws without one. The WebView is referenced only by the timeout closure and its own
     * clients.
     */
    public static void initCloud(Context ctx) {
        final WebView webView = new WebView(ctx);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // 8 * 1024 * 1024 = 8,388,608 bytes of application cache, kept in the app's cache
        // directory that is set below.
        webView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(true);
        String appCachePath = ctx.getCacheDir().getAbsolutePath();
        webView.getSettings().setAppCachePath(appCachePath);
        webView.getSettings().setDatabaseEnabled(true);

        String WEB_HOME_URL = CloudConfigReader.get(MACHBIRD_GAMECENTER_H5_LINKS, "https://gamecenter.vendor.example/index.html");
        if (TextUtils.isEmpty(WEB_HOME_URL) || !WEB_HOME_URL.startsWith("https://")) {
            WEB_HOME_URL = "https://gamecenter.vendor.example/index.html";
        }
        webView.loadUrl(WEB_HOME_URL);

        // Cleared before the triggers are armed, so a flag left true by an earlier initCloud call
        // does not suppress this load's write.
        isCloudLoaded = false;
        // fall back to writing the config if the page has not reported completion in time
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isCloudLoaded) {
                    loadCloud(webView);
                }
            }
        },3500);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.e(TAG, "onPageFinished: ");
                // Only the first of this callback and progress 100 writes, since the flag is set
                // true after either. Later finishes of the same WebView, such as after the
                // legacy-path reload, do nothing.
                if (!isCloudLoaded) {
                    loadCloud(view);
                }
                isCloudLoaded = true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Progress 100 is a second completion signal that shares the same flag, so
                // whichever of the two arrives first does the write.
                if (newProgress == 100) {
                    Log.e(TAG, "onProgressChanged: 100");
                    if (!isCloudLoaded) {
                        loadCloud(view);
                    }
                    isCloudLoaded = true;
                }
            }
        });
    }

    // Escapes a value for use inside a single-quoted JavaScript string.
    private static String escapeJs(String value) {
        // Backslashes are doubled first, so the backslashes added for quotes and line breaks are
        // not doubled again. U+2028 and U+2029 are escaped too, because they end a line inside
        // older JavaScript string literals. A null value becomes the text null. Example: it's
        // becomes it\'s.
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r")
                .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
    }

    /**
     * True only for a non-empty run of digits: "500" passes, while "", "-5", "1.5" and " 5" fail.
     * Character.isDigit also accepts non-ASCII digits, and there is no length limit, so
     * "99999999999" passes.
     */
    private static boolean isNumeric(String str) {
        if(TextUtils.isEmpty(str))
            return false;
        for(int i = 0; i < str.length(); i++){
            if(!Character.isDigit(str.charAt(i))){
                return false;
            }
        }
        return true;
    }

    /**
     * Runs at most twice per initCloud (timeout plus first page callback), and each run rebuilds
     * the whole map from current config. Six keys that hold counts or amounts are checked with
     * isNumeric and replaced by their default when not all digits. The rest are stored as read,
     * with "NULL" as the default for the link and icon keys.
     */
    private static void loadCloud(WebView webView) {
        // A HashMap, so the order of the setItem statements in the script is unspecified. Each key
        // is put only once, so the order does not change the result.
        Map<String, String> mSetStorageMap = new HashMap<>();
        // 好友邀请奖励金币
        String temp = CloudConfigReader.get(MachbirdCloud.MACHBIRD_GAMECENTER_INVITE_AWARD_NUM,"500");
        // Example: a config value of "500abc" fails isNumeric and "500" is stored instead, while
        // "800" is stored as is.
        if (isNumeric(temp)) {
            mSetStorageMap.put(MachbirdCloud.MACHBIRD_GAMECENTER_INVITE_AWARD_NUM, temp);
        } else {
            mSetStorageMap.put(MachbirdCloud.MACHBIRD_GAMECENTER_INVITE_AWARD_NUM, "500");
        }

        // 好友邀请奖励金币icon
        temp = CloudConfigReader.get(MachbirdCloud.MACHBIRD_GAMECENTER_INVITE_AWARD_ICON,"NULL");
        mSetStorageMap.put(MachbirdCloud.MACHBIRD_GAMECENTER_INVITE_AWARD_ICON, temp);

        // 好友邀请推荐顶部init title
        temp = CloudConfigReader.get(MachbirdCloud.MACHBIRD_GAMECENTER_INVITE_INITIAL_TITLE_ICON,"NULL");
        mSetStorageMap.put(MachbirdCloud.MACHBIRD_GAMECENTER_INVITE_INITIAL_TITLE_ICON, temp);

        // 奖励标题文案
        temp = CloudConfigReader.get(MachbirdCloud.MACHBIRD_GAMECENTER_INVITE_REWARD_TITLE_ICON,"NULL");
        mSetStorageMap.put(MachbirdCloud.MACHBIRD_GAMECENTER_INVITE_REWARD_TITLE_ICON, temp);

        // 邀请推广按钮图标
        temp = CloudConfigReader.get(MachbirdCloud.MACHBIRD_GAMECENTER_ENTRY_INVITE_GUIDE_ICON,"NULL");
        mSetStorageMap.put(MachbirdCloud.MACHBIRD_GAMECENTER_ENTRY_INVITE_GUIDE_ICON, temp);

        // 邀请推广延迟弹出时间
        temp = CloudConfigReader.get(MachbirdCloud.MACHBIRD_GAMECENTER_ENTRY_INVITE_GUIDE_TIME,"5");
        if (isNumeric(temp)) {
            mSetStorageMap.put(MachbirdCloud.MACHBIRD_GAMECENTER_ENTRY_INVITE_GUIDE_TIME, temp);
        } else {
            mSetStorageMap.put(MachbirdCloud.MACHBIRD_GAMECENTER_ENTRY_INVITE_GUIDE_TIME, "5");
        }

        // 应用邀请好友按钮显示时间
        temp = CloudConfigReader.get(MachbirdCloud.MACHBIRD_GAMECENTER_ENTRY_INVITE_GUIDE_FREQUENCY,"0");
        // Not checked with isNumeric, so any text read here reaches localStorage unchanged.
        mSetStorageMap.put(MachbirdCloud.MACHBIRD_GAMECENTER_ENTRY_INVITE_GUIDE_FREQUENCY, temp);

        // 邀请推广页应用链接
        temp = CloudConfigReader.get(MachbirdCloud.MACHBIRD_GAMECENTER_ENTRY_INVITE_APPLINKS,"NULL");
        mSetStorageMap.put(MachbirdCloud.MACHBIRD_GAMECENTER_ENTRY_INVITE_APPLINKS, temp);

        // 邀请推广上报配置
        temp = CloudConfigReader.get(MachbirdCloud.MACHBIRD_GAMECENTER_ENTRY_INVITE_REPORT,"NULL");
        mSetStorageMap.put(MachbirdCloud.MACHBIRD_GAMECENTER_ENTRY_INVITE_REPORT, temp);

        // 游戏频道激励视频广告id
        temp = CloudConfigReader.get(MachbirdCloud.MACHBIRD_GAMECENTER_VIDEO_ADID,"75011256");
        // Ad ids are stored as read, without a numeric check.
        mSetStorageMap.put(MachbirdCloud.MACHBIRD_GAMECENTER_VIDEO_ADID, temp);

        // 游戏频道激励视频列表类型
        temp = CloudConfigReader.get(MachbirdCloud.MACHBIRD_GAMECENTER_VIDEO_LIST_TYPE,"1");
        mSetStorageMap.put(MachbirdCloud.MACHBIRD_GAMECENTER_VIDEO_LIST_TYPE, temp);

        // 游戏结束页面广告id
        temp = CloudConfigReader.get(MachbirdCloud.MACHBIRD_GAMECENTER_GAMEOVER_ADID,"75011255");
        mSetStorageMap.put(MachbirdCloud.MACHBIRD_GAMECENTER_GAMEOVER_ADID, temp);

        // 游戏结束页面推荐
        temp = CloudConfigReader.get(MachbirdCloud.MACHBIRD_GAMECENTER_GAMEOVER_RECOMMEND,"0");
        mSetStorageMap.put(MachbirdCloud.MACHBIRD_GAMECENTER_GAMEOVER_RECOMMEND, temp);

        // 游戏频道激励视频累计时间
        temp = CloudConfigReader.get(MachbirdCloud.MACHBIRD_GAMECENTER_BOX_SHOW_TIME,"1");
        if (isNumeric(temp)) {
            mSetStorageMap.put(MachbirdCloud.MACHBIRD_GAMECENTER_BOX_SHOW_TIME, temp);
        } else {
            mSetStorageMap.put(MachbirdCloud.MACHBIRD_GAMECENTER_BOX_SHOW_TIME, "1");
        }

        // 游戏页面推荐facebook链接
        temp = CloudConfigReader.get(MachbirdCloud.MACHBIRD_GAMECENTER_GAME_FACEBOOK,"NULL");
        mSetStorageMap.put(MachbirdCloud.MACHBIRD_GAMECENTER_GAME_FACEBOOK, temp);

        // 游戏频道推荐banner
        temp = CloudConfigReader.get(MachbirdCloud.MACHBIRD_GAMECENTER_INVITE_RECOMMENT_BANNER,"NULL");
        mSetStorageMap.put(MachbirdCloud.MACHBIRD_GAMECENTER_INVITE_RECOMMENT_BANNER, temp);

        // Logo推广入口是否显示
        temp = CloudConfigReader.get(MachbirdCloud.MACHBIRD_GAMECENTER_ENTRY_LOGOBUTTON_ENABLE,"1");
        mSetStorageMap.put(MachbirdCloud.MACHBIRD_GAMECENTER_ENTRY_LOGOBUTTON_ENABLE, temp);

        // 游戏开始时广告接口配置
        temp = CloudConfigReader.get(MachbirdCloud.MACHBIRD_GAMECENTER_AD_INTERFACE_CFG,"https://midas.vendor.example");
        mSetStorageMap.put(MachbirdCloud.MACHBIRD_GAMECENTER_AD_INTERFACE_CFG, temp);

        // 首页视频广告接口配置
        temp = CloudConfigReader.get(MachbirdCloud.MACHBIRD_GAMECENTER_VIDEO_INTERFACE_CFG,"https://feed.vendor.example");
        mSetStorageMap.put(MachbirdCloud.MACHBIRD_GAMECENTER_VIDEO_INTERFACE_CFG, temp);

        // 激励视频广告累计间隔
        temp = CloudConfigReader.get(MachbirdCloud.MACHBIRD_GAMECENTER_BOX_INTERVAL,"1800");
        // Like the frequency above, this interval is not validated, whereas the count and award
        // that follow are.
        mSetStorageMap.put(MachbirdCloud.MACHBIRD_GAMECENTER_BOX_INTERVAL, temp);

        // 激励视频广告累计次数
        temp = CloudConfigReader.get(MachbirdCloud.MACHBIRD_GAMECENTER_BOX_TIMES,"5");
        if (isNumeric(temp)) {
            mSetStorageMap.put(MachbirdCloud.MACHBIRD_GAMECENTER_BOX_TIMES, temp);
        } else {
            mSetStorageMap.put(MachbirdCloud.MACHBIRD_GAMECENTER_BOX_TIMES, "5");
        }

        // 激励视频广告累计奖励
        temp = CloudConfigReader.get(MachbirdCloud.MACHBIRD_GAMECENTER_ENTRY_BOX_AWARD,"500");
        if (isNumeric(temp)) {
            mSetStorageMap.put(MachbirdCloud.MACHBIRD_GAMECENTER_ENTRY_BOX_AWARD, temp);
        } else {
            mSetStorageMap.put(MachbirdCloud.MACHBIRD_GAMECENTER_ENTRY_BOX_AWARD, "500");
        }

        // 应用首页任务奖励
        temp = CloudConfigReader.get(MachbirdCloud.MACHBIRD_GAMECENTER_HOME_MISSION_AWARD,"1000");
        if (isNumeric(temp)) {
            mSetStorageMap.put(MachbirdCloud.MACHBIRD_GAMECENTER_HOME_MISSION_AWARD, temp);
        } else {
            mSetStorageMap.put(MachbirdCloud.MACHBIRD_GAMECENTER_HOME_MISSION_AWARD, "1000");
        }

        // evaluateJavascript exists from KitKat (API 19). Older releases get the same statements
        // through a javascript: URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            StringBuilder script = new StringBuilder();
            // Produces one statement per pair: key k with value v gives
            // window.localStorage.setItem('k','v'); and both sides are escaped, so a quote in a
            // config value cannot close the literal.
            for(String k : mSetStorageMap.keySet()){
                script.append("window.localStorage." +
                        "setItem('");
                script.append(escapeJs(k));
                script.append("','");
                script.append(escapeJs(mSetStorageMap.get(k)));
                script.append("');");
            };

            // The null callback discards the script's result. The whole map is written in a single
            // evaluation.
            webView.evaluateJavascript(script.toString(),null);
            Log.e(TAG, "onPageFinished: evaluateJavascript");
        } else {
            // Wraps all the statements in one immediately invoked function, so a single
            // javascript: URL sets every item.
            StringBuilder script = new StringBuilder();
            script.append("javascript:(");
            script.append("function()" +
                    "{ var localStorage = window.localStorage; ");
            for(String k : mSetStorageMap.keySet()) {
                script.append("localStorage." +
                        "setItem('");
                script.append(escapeJs(k));
                script.append("','");
                script.append(escapeJs(mSetStorageMap.get(k)));
                script.append("');");
            }
            script.append(" })" +
                    "()");
            webView.loadUrl(script.toString());
            // Reloads the page so it starts over with the items already in storage. The reload
            // fires the page callbacks again, and they write again only while the flag is still
            // false.
            webView.reload();
        }
    }
}
