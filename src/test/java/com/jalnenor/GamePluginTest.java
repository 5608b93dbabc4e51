/*
 * Robolectric tests of the page's bridge actions. call sends an action with JSON arguments.
 * answer() also requires the last answer to repeat the action as callbackId with status OK, then
 * returns its message. The tests cover coins, invite counts, stored values, lottery times, logout,
 * store and website links, and the base device info.
 */
package com.jalnenor;

import static com.jalnenor.Page.call;
import static com.jalnenor.Page.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.ComponentName;
import android.util.DisplayMetrics;
import android.webkit.CookieManager;

import ms.config.CloudConfigReader;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GamePluginTest {
    private MainActivity page;

    @Before
    public void openGameCenter() {
        page = Page.open(0, "game").get();
    }

    private String answer(String action, String arguments) throws Exception {
        call(page, action, arguments);
        JSONObject answer = Page.lastAnswer(page);
        assertEquals(action, answer.getString("callbackId"));
        assertEquals("OK", answer.getString("status"));
        return answer.getString("message");
    }

    @Test
    public void coinsAreSavedAndReadUnderTheKeyThatTheGameNames() throws Exception {
        // PlayerPrefsKeyOfCoin names the preference that holds the coins. The stored -5 counts as
        // zero, so 30 and 12 add up to 42 rather than 37.
        prefs().edit().putString("PlayerPrefsKeyOfCoin", "Coins").putInt("Coins", -5).commit();
        call(page, "saveNewCoins", "{\"newCoins\":30}");
        call(page, "saveNewCoins", "{\"newCoins\":12}");
        assertEquals(42, prefs().getInt("Coins", 0));
        assertEquals("42", answer("getCoins", "{}"));
    }

    @Test
    public void inviteCountsAndTheirUpdate() throws Exception {
        prefs().edit().putInt("total_invite_number", 5).putInt("this_time_invite_number", 2)
                .putBoolean("invited_first_install", true).commit();
        assertEquals("5", answer("getTotalInviteCount", "{}"));
        assertEquals("2", answer("getThisTimeInviteCount", "{}"));
        // invitedFirstInstall answers the boolean as "1" or "0".
        assertEquals("1", answer("invitedFirstInstall", "{}"));
        // updateInviteCount copies the total into last_total_invite_number and resets the
        // this-time count and the first-install flag, as the next answers show.
        call(page, "updateInviteCount", "{}");
        assertEquals(5, prefs().getInt("last_total_invite_number", 0));
        assertEquals("0", answer("getThisTimeInviteCount", "{}"));
        assertEquals("0", answer("invitedFirstInstall", "{}"));
    }

    @Test
    public void valuesByKeyLotteryTimesAndScore() throws Exception {
        call(page, "setValueByKey", "{\"game_center_key\":\"level\",\"game_center_value\":\"7\"}");
        assertEquals("7", answer("getValueByKey", "{\"game_center_key\":\"level\"}"));
        // An empty key is answered with an empty string, not with a failure.
        assertEquals("", answer("getValueByKey", "{\"game_center_key\":\"\"}"));
        call(page, "setLotteryLeftTimes", "{\"game_center_value\":3}");
        assertEquals(3, prefs().getInt("cloud_lottery_left_times", 0));
        // 19 characters matches a "yyyy-MM-dd HH:mm:ss" timestamp, the format the invite tests
        // write under the same key.
        assertEquals(19, prefs().getString("last_lottery_time", "").length());
        // With no score stored, the answer is "-1".
        assertEquals("-1", answer("getUserScore", "{}"));
    }

    @Test
    public void logoutClearsCookiesAndLoginInfoWhenTheAccountServerCantBeReached() throws Exception {
        // Cookies are checked right away, while login_info is polled for, since it is expected to
        // go only after the call to the unreachable account server.
        prefs().edit().putString("login_info", "{\"cookies\":\"sid=abc\"}").commit();
        CookieManager.getInstance().setCookie(".gamehub.example", "sid=abc");
        call(page, "logout", "{}");
        assertNull(CookieManager.getInstance().getCookie(".gamehub.example"));
        Page.waitFor(() -> !prefs().contains("login_info"));
    }

    /**
     * Registers a dummy activity that handles ACTION_VIEW for the scheme, so links of that scheme
     * resolve to an app.
     */
    private void installViewer(String packageName, String scheme) throws Exception {
        ComponentName viewer = new ComponentName(packageName, packageName + ".Main");
        shadowOf(page.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(page.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void storeAndWebsiteLinksOpenTheStoreTheWebStoreTheBrowserOrToast() throws Exception {
        // With no handler for market or https links, the page shows a toast instead of starting
        // anything.
        call(page, "toGooglePlay", "{\"url\":\"market://details?id=com.game\"}");
        assertEquals("You don't have an app market installed, not even a browser!", ShadowToast.getTextOfLatestToast());

        installViewer("com.browser", "https");
        // With only a browser, the market link is rewritten to the web store address carrying the
        // same id query.
        call(page, "toGooglePlay", "{\"url\":\"market://details?id=com.game\"}");
        assertEquals("https://play.google.com/store/apps/details?id=com.game",
                shadowOf(page).getNextStartedActivity().getDataString());

        installViewer("com.android.vending", "market");
        // Once a store app handles market links, the intent targets its package and keeps the
        // original link.
        call(page, "toGooglePlay", "{\"url\":\"market://details?id=com.game\"}");
        Intent started = shadowOf(page).getNextStartedActivity();
        assertEquals("com.android.vending", started.getPackage());
        assertEquals("market://details?id=com.game", started.getDataString());

        call(page, "toOfficialWebsite", "{\"url\":\"http://www.game.example\"}");
        assertEquals("http://www.game.example", shadowOf(page).getNextStartedActivity().getDataString());
        // about:blank has no handler, so this website call fails with the store failure toast
        // text.
        call(page, "toOfficialWebsite", "{\"url\":\"about:blank\"}");
        assertEquals("Opening Google play failed!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void baseInfoAnswersThisAppAndTheStoredIds() throws Exception {
        // The cloud key channel_id supplies channelId in the answer.
        Page.cloud("channel_id", "ch7");
        JSONObject info = new JSONObject(answer("getBaseInfo", "{}"));
        PackageInfo app = page.getPackageManager().getPackageInfo("com.jalnenor", 0);
        DisplayMetrics screen = page.getResources().getDisplayMetrics();
        assertEquals("com.jalnenor", info.getString("packageName"));
        assertEquals(1, info.getInt("versionCode"));
        assertEquals("1.0", info.getString("versionName"));
        assertEquals(app.firstInstallTime, info.getLong("installTime"));
        assertEquals(app.lastUpdateTime, info.getLong("updateTime"));
        assertEquals(screen.widthPixels, info.getInt("screenWidth"));
        assertEquals(screen.heightPixels, info.getInt("screenHeight"));
        // The locale is expected as lower-case language and country joined by an underscore.
        assertEquals("en_us", info.getString("locale"));
        assertEquals("ch7", info.getString("channelId"));
        String clientId = info.getString("clientId");
        assertEquals(32, clientId.length());
        assertEquals(clientId, CloudConfigReader.getClientId());
    }
}
