/*
 * Robolectric tests of the module's entry points as seen from outside. They cover the launcher's
 * start-up timeline against a local game-center server, the two transfer activities that forward
 * to the launcher, the analytics log line format and the SIM-based region check. The class runs
 * with Page.LastWebView, so a page loaded in a WebView the code keeps to itself can still be read.
 */
package com.jalnenor;

import static com.jalnenor.Page.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.jalnenor.host.LauncherActivity;
import com.jalnenor.server.GameCenterServer;

import ms.modules.ModuleRegistrar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.LastWebView.class)
public class StartTest {

    @Test
    public void launcherStartsModuleThenInviteCheckAtOneSecondAndCloudAtThree() throws Exception {
        GameCenterServer server = new GameCenterServer();
        try {
            // oZQUpi is the cloud key that points the module at a server, here the local
            // replacement.
            Page.cloud("oZQUpi", server.url());
            // Cleared first because the field is static and may still hold a WebView from an
            // earlier test.
            Page.LastWebView.last = null;
            Page.launcher();
            assertTrue(ModuleRegistrar.registered().contains("game_center"));

            // 900 ms of looper time plus 200 ms of real time for network threads: an empty request
            // list shows nothing is sent before one second.
            Page.idleFor(900);
            Thread.sleep(200);
            assertTrue(server.requests().isEmpty());
            // The next idle steps cross the 1 s mark; exactly one request, the invite get for this
            // game, must then arrive.
            Page.waitFor(() -> server.requests().size() == 1);
            assertTrue(server.requests().get(0).startsWith("/v1/comJalnenor/invite/get "));

            // The clock stands at 1 s or later, so 2.2 s more passes 3 s, by which the game-center
            // page has been loaded.
            Page.idleFor(2200);
            assertEquals("https://gamecenter.vendor.example/index.html",
                    shadowOf(Page.LastWebView.last).getLastLoadedUrl());
        } finally {
            server.stop();
        }
    }

    @Test
    public void transferActivityOpensTheLauncherAndFinishes() {
        TransferActivity activity = Robolectric.buildActivity(TransferActivity.class).setup().get();
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notificationClickLogsThenOpensLauncherThenGameCenterFromPush() {
        // tab_index goes in as a string, and the same string must come out on the game-center
        // intent.
        Intent click = new Intent(app(), NotificationTransferActivity.class).putExtra("tab_index", "1");
        ActivityController<NotificationTransferActivity> controller =
                Robolectric.buildActivity(NotificationTransferActivity.class, click).setup();
        // The click is the first entry under the gamecenter tag, logged before the launcher is
        // started.
        assertTrue(Page.logs("gamecenter").get(0).contains("action_s=push_notify_click"));
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());

        // The game center is started from delayed work; 300 ms of looper time is enough for it to
        // run.
        Page.idleFor(300);
        Intent gameCenter = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), gameCenter.getComponent().getClassName());
        assertEquals("1", gameCenter.getStringExtra("tab_index"));
        assertEquals("push", gameCenter.getStringExtra("from"));
    }

    @Test
    public void statisticEventsReachTheAnalyticsLog() {
        Bundle bundle = new Bundle();
        bundle.putString("name_s", "x");
        StatisticLogger.logEvent(42, bundle);
        // The log line is the event id, a space, then Bundle.toString().
        assertEquals("42 Bundle[{name_s=x}]", Page.logs("gamecenter").get(0));
    }

    @Test
    public void isChinaFollowsTheSimOperator() {
        TelephonyManager telephony = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        // 46001 begins with mobile country code 460 (China); 31026 begins with 310 (United
        // States).
        shadowOf(telephony).setSimOperator("46001");
        assertTrue(MainActivity.isChina(app()));
        shadowOf(telephony).setSimOperator("31026");
        assertFalse(MainActivity.isChina(app()));
    }
}
