/*
 * Robolectric tests of the game center screen, with Page.LastWebView as a shadow so the latest
 * created WebView can be reached. They check which link loads, the cookies taken from the stored
 * login_info, the script run when the page finishes, the duration log events, the toasts for
 * request 42, and when cloud values reach localStorage.
 */
package com.jalnenor;

import static com.jalnenor.Page.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.LastWebView.class)
public class GameCenterScreenTest {

    @Test
    public void screenLoadsTheCloudLinkSyncsLoginCookiesAndWritesTabAndFromWhenThePageFinishes() {
        Page.cloud("raiibms", "https://h5.vendor.example/center.html");
        Page.prefs().edit().putString("login_info", "{\"uid\":\"u1\",\"cookies\":\"sid=abc;lang=en\"}").commit();
        MainActivity activity = Page.open(2, "it's").get();
        WebView webView = Page.webView(activity);
        assertEquals("https://h5.vendor.example/center.html", shadowOf(webView).getLastLoadedUrl());
        // The ";"-joined cookies are expected on two parent domains; the cookie store gives them
        // back joined by "; ".
        assertEquals("sid=abc; lang=en", CookieManager.getInstance().getCookie(".partner.example"));
        assertEquals("sid=abc; lang=en", CookieManager.getInstance().getCookie(".vendor.example"));

        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://h5.vendor.example/center.html");
        // The quote in the from value is escaped as \' so the JavaScript string literal stays
        // closed.
        assertEquals("window.localStorage.setItem('tab_index','2');window.localStorage.setItem('from','it\\'s');",
                shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void aCloudLinkThatIsNotHttpsGivesTheBuiltInOne() {
        // A link that is not https is refused and the built-in HTTPS address loads instead.
        Page.cloud("raiibms", "http://h5.vendor.example/center.html");
        MainActivity activity = Page.open(0, "game").get();
        assertEquals("https://gamecenter.vendor.example/index.html",
                shadowOf(Page.webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void durationEventsOnHomeKeyPauseAndDestroy() {
        ActivityController<MainActivity> controller = Page.open(0, "game");
        // A broadcast with reason homekey stands in for pressing Home; idleFor(0) lets the
        // receiver run before the lifecycle calls.
        app().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        Page.idleFor(0);
        controller.pause().stop().destroy();
        List<String> events = Page.logs("gamecenter");
        // One event per trigger in call order: home key, then pause and stop, then destroy.
        // Duration values vary, so only the prefixes are compared.
        assertTrue(events.get(0).startsWith("67240565 Bundle[{name_s=vendor_game_center_home_exit, duration_l="));
        assertTrue(events.get(1).startsWith("67240565 Bundle[{name_s=vendor_game_center, duration_l="));
        assertTrue(events.get(2).startsWith("67240565 Bundle[{name_s=vendor_game_center_back_exit, duration_l="));
        assertEquals(null, shadowOf(Page.webView(controller.get())).getJavascriptInterface("JsBridge"));
    }

    @Test
    public void shareResultsToast() {
        MainActivity activity = Page.open(0, "game").get();
        String[] toasts = {"Sharing Successfully", "Sharing Canceled", "Sharing Failed"};
        // Raw result codes sent straight to the activity under request 42: 1 expects the success
        // toast, 0 the cancelled one and -1 the failed one.
        int[] results = {1, 0, -1};
        for (int i = 0; i < results.length; i++) {
            shadowOf(activity).callOnActivityResult(42, results[i], null);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void cloudValuesReachLocalStorageWhenThePageFinishes() {
        // "lots" is not a number, so the page is expected to write 500 for this key.
        Page.cloud("XH6C80d", "lots");
        Page.cloud("vMJMaA", "https://cdn.example/coin's.png");
        // initCloud makes its own WebView, reached through the LastWebView shadow rather than
        // through an activity.
        MachbirdCloud.initCloud(app());
        WebView webView = Page.LastWebView.last;
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://gamecenter.vendor.example/index.html");
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        // split leaves one more piece than there are matches, so this counts 23 setItem calls.
        assertEquals(23, script.split("setItem").length - 1);
        assertTrue(script.contains("setItem('XH6C80d','500');"));
        assertTrue(script.contains("setItem('vMJMaA','https://cdn.example/coin\\'s.png');"));
        assertTrue(script.contains("setItem('7BK1Ud','75011256');"));
    }

    @Test
    public void cloudValuesReachLocalStorageAfterThreeAndAHalfSecondsWithoutThePage() {
        MachbirdCloud.initCloud(app());
        // 3400 ms is just short of the 3.5 s delay, so nothing is evaluated yet; 100 ms more
        // crosses it.
        Page.idleFor(3400);
        assertEquals(null, shadowOf(Page.LastWebView.last).getLastEvaluatedJavascript());
        Page.idleFor(100);
        assertTrue(shadowOf(Page.LastWebView.last).getLastEvaluatedJavascript().contains("setItem('GHVeFEC','5');"));
    }
}
