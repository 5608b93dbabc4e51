/*
 * Shows the game center web page full-screen in a WebView wired through a JS bridge builder.
 * onCreate reads the tab_index and from extras, syncs saved login cookies, and loads the
 * configured https home address or the built-in default. When the page completes, setLocalStorage
 * writes the two extras into localStorage once per activity instance. onResume starts a timer and
 * registers a home-key receiver. onPause, onDestroy and that receiver then log the elapsed time
 * under event names that tell the exits apart.
 */
package com.jalnenor;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.game.plugin.CookieSyncer;

import ms.cloudconfig.CloudConfigReader;
import ms.jsbridge.JsBridgeBuilder;
import ms.bridgefactory.BridgeFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
    private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
    private BroadcastReceiver mHomeReceiver ;

    private WebView mWebView = null;
    private JsBridgeBuilder jsBuilder = null;
    /**
     * Set in onResume, so every duration logged later counts from the most recent resume.
     */
    private long mStartTime = 0;

    /**
     * Per instance. It lets setLocalStorage write only once, even though both page callbacks call
     * it.
     */
    private boolean isSetLocalStorage = false;

    /**
     * True only when the SIM operator code is non-null and starts with 460. An empty or null code
     * gives false.
     */
    public static boolean isChina(Context ctx){
        TelephonyManager telephonyManager = (TelephonyManager) ctx
                .getSystemService(Context.TELEPHONY_SERVICE);
        String operatorRaw = telephonyManager.getSimOperator();
        if(operatorRaw != null && operatorRaw.startsWith("460")){
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Applied after finish: the screen beneath gets no enter animation, and this one slides
        // out to the left.
        overridePendingTransition(0,R.anim.slide_left_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        CharSequence text ="";
        // result of the share request
        if (requestCode == 42) {
            switch (resultCode) {
                case 1:
                    text = "Sharing Successfully";
                    break;
                case 0:
                    text = "Sharing Canceled";
                    break;
                case -1:
                    text = "Sharing Failed";
                    break;
                default:
                    return;
            }
            int duration = Toast.LENGTH_SHORT;
            Toast.makeText(this,text,duration).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game_web_vew);
        String tabIndex = getIntent().getStringExtra("tab_index");
        String from = getIntent().getStringExtra("from");
        mWebView = findViewById(R.id.game_web_view);
        // Both clients carry the launch extras, so either completion signal can reach
        // setLocalStorage. They are handed to the bridge builder instead of being set on the
        // WebView directly.
        jsBuilder = BridgeFactory.instance().create(JsBridgeBuilder.class);
        jsBuilder
                .setWebView(mWebView)
                .setWebViewClient(new GameWebViewClient(tabIndex, from))
                .setWebChromeClient(new GameWebChromeClient(tabIndex, from))
                .setActivity(this)
                .build();

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setAppCacheEnabled(true);
        String appCachePath = getCacheDir().getAbsolutePath();
        mWebView.getSettings().setAppCachePath(appCachePath);
        mWebView.getSettings().setDatabaseEnabled(true);

        setCookies();

        String WEB_HOME_URL = CloudConfigReader.get(MachbirdCloud.MACHBIRD_GAMECENTER_H5_LINKS, "https://gamecenter.vendor.example/index.html");
        if (TextUtils.isEmpty(WEB_HOME_URL) || !WEB_HOME_URL.startsWith("https://")) {
            mWebView.loadUrl("https://gamecenter.vendor.example/index.html");
        } else {
            mWebView.loadUrl(WEB_HOME_URL);
        }
    }

    @Override
    protected void onDestroy() {
        // The bridge is released before super.onDestroy. The duration counts from the last
        // onResume, and the shared event id is told apart from onPause and homeFinish by name_s.
        jsBuilder.release();
        super.onDestroy();
        long endTime = System.currentTimeMillis();
        long duration = endTime - mStartTime;
        Bundle eventDetail = new Bundle();
        eventDetail.putString("name_s", "vendor_game_center_back_exit");
        eventDetail.putLong("duration_l", duration);
        StatisticLogger.logEvent(67240565, eventDetail);
    }

    // Escapes a value for use inside a single-quoted JavaScript string.
    private static String escapeJs(String value) {
        // Only backslashes and single quotes are escaped, backslashes first. A missing extra
        // arrives as null, which String.valueOf turns into the text null, so the page sees the
        // string null.
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Both page callbacks call this, and isSetLocalStorage makes only the first call write. Values
     * are escaped before being spliced into single-quoted JavaScript literals.
     */
    private void setLocalStorage(WebView webView, String tabIndex, String from) {
        if (!isSetLocalStorage) {
            String safeTabIndex = escapeJs(tabIndex);
            String safeFrom = escapeJs(from);
            String script = "window.localStorage.setItem('tab_index','" + safeTabIndex + "');" +
                    "window.localStorage.setItem('from','" + safeFrom + "');";
            // The second javascript: prefix sits inside the script body, where JavaScript reads it
            // as a statement label. As a result, both immediately invoked functions run from one
            // URL.
            String oldScript = "javascript:(" +
                    "function()" +
                    "{ var localStorage = window.localStorage; " +
                    "localStorage." + "setItem('tab_index','" + safeTabIndex + "') })" +
                    "();" +

                    "javascript:(" +
                    "function()" +
                    "{ var localStorage = window.localStorage; " +
                    "localStorage." + "setItem('from','" + safeFrom + "') })" +
                    "()";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.evaluateJavascript(script, null);
            } else {
                // Older releases run the script as a javascript: URL and then reload, so the page
                // starts over with the items in storage.
                webView.loadUrl(oldScript);
                webView.reload();
            }
            // Set on both paths, so the completion callbacks fired by the reload do not write
            // again.
            isSetLocalStorage = true;
        }
    }

    private class GameWebChromeClient extends WebChromeClient {

        private String tabIndex;
        private String from;

        GameWebChromeClient(String tabIndex, String from) {
            this.tabIndex = tabIndex;
            this.from = from;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            if (newProgress == 100) {
                setLocalStorage(view,tabIndex,from);
            }
        }
    }

    /**
     * Counterpart of the chrome client: onPageFinished also calls setLocalStorage, and the shared
     * flag keeps the two calls to one write.
     */
    private class GameWebViewClient extends WebViewClient {

        private String tabIndex;
        private String from;

        GameWebViewClient(String tabIndex, String from) {
            this.tabIndex = tabIndex;
            this.from = from;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            setLocalStorage(view,tabIndex,from);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterHomeKeyReceiver();

        long endTime = System.currentTimeMillis();
        long duration = endTime - mStartTime;
        Bundle eventDetail = new Bundle();
        eventDetail.putString("name_s", "vendor_game_center");
        eventDetail.putLong("duration_l", duration);
        // Logs the time since the last onResume under the plain game center name, producing one
        // event per pause.
        StatisticLogger.logEvent(67240565, eventDetail);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerHomeKeyReceiver();

        mStartTime = System.currentTimeMillis();
    }

    private void registerHomeKeyReceiver() {
        // A new receiver is created on each resume. ACTION_CLOSE_SYSTEM_DIALOGS carries a reason
        // extra, which homeFinish checks.
        mHomeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                homeFinish(intent);
            }
        };
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(mHomeReceiver,intentFilter);
    }

    private void unregisterHomeKeyReceiver() {
        // The null check covers a pause that arrives before any registration in onResume.
        if(mHomeReceiver != null)
            unregisterReceiver(mHomeReceiver);
    }

    /**
     * Logs a home-exit event only when the reason extra equals homekey. Other reasons and a
     * missing reason are ignored, and the activity is not finished here.
     */
    private void homeFinish(Intent intent) {
        if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
            String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
            if (reason != null) {
                if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                    long endTime = System.currentTimeMillis();
                    long duration = endTime - mStartTime;
                    Bundle eventDetail = new Bundle();
                    eventDetail.putString("name_s", "vendor_game_center_home_exit");
                    eventDetail.putLong("duration_l", duration);
                    StatisticLogger.logEvent(67240565, eventDetail);
                }
            }
        }
    }

    public static void startThisActivity(Context ctx, int tabIndex, String from) {
        Intent intent = new Intent(ctx, MainActivity.class);
        // Stored as a string because onCreate reads it with getStringExtra; an int extra would
        // read back as null.
        intent.putExtra("tab_index", String.valueOf(tabIndex));
        intent.putExtra("from", from);
        // ctx must be an Activity. It is cast after the start to apply the slide-in enter
        // animation, and any other Context type throws ClassCastException.
        ctx.startActivity(intent);
        ((Activity)ctx).overridePendingTransition(R.anim.slide_left_in,0);
    }

    private void setCookies() {
        String KEY_LOGIN_INFO = "login_info";
        // The same preferences file that installListener writes invited_first_install into.
        String prefKey = getPackageName() + ".v2.playerprefs";
        SharedPreferences sharedPref = getSharedPreferences(
                prefKey, Context.MODE_PRIVATE);
        String s = sharedPref.getString(KEY_LOGIN_INFO, "");
        if (!TextUtils.isEmpty(s)) {
            try {
                JSONObject loginInfo = new JSONObject(s);
                // getString throws JSONException when cookies is absent. The exception is caught
                // below, and no cookies are synced.
                String cookies = loginInfo.getString("cookies");
                if(!TextUtils.isEmpty(cookies)) {
                    CookieSyncer.sync(this, ".partner.example", cookies);
                    CookieSyncer.sync(this, ".vendor.example", cookies);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The immersive sticky full-screen flags are reapplied each time the window regains focus,
        // which hides the status and navigation bars again.
        if(hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }
}
