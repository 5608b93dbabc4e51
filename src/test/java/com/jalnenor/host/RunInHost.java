/*
 * A manual run of the whole module under Robolectric, started from main() through JUnit, which
 * prints what happened instead of asserting it. The one test points the cloud config at a local
 * game-center server and sends an install-referrer broadcast naming this client as inviter. It
 * then lets the launcher start the module, clicks its button and opens the game-center screen from
 * the captured intent. Last it prints the screen, the loaded URL, each server request, each
 * notification and each gamecenter log event.
 */
package com.jalnenor.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.jalnenor.MainActivity;
import com.jalnenor.R;
import com.jalnenor.server.GameCenterServer;

import java.time.Duration;

import ms.config.CloudConfigReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the module in its host, the launcher that stands in for the game, under Robolectric:
 * the start-up runs on the app's clock, a player presses the button, and what came of it is printed.
 */
public class RunInHost {

    public static void main(String[] args) {
        // runClasses honours InHost's RobolectricTestRunner annotation, so the Android environment
        // is built even from a plain main().
        Result result = JUnitCore.runClasses(InHost.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit status is 0 only when the test passed; any failure's trace was printed just
        // above.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class InHost {

        private static void runClock(int seconds) throws InterruptedException {
            // Each round sleeps 20 ms of real time for background threads and idles 100 ms of
            // looper time, so runClock(8) moves the app 8 s in about 1.6 s of wall time.
            for (int i = 0; i < seconds * 10; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
        }

        @Test
        public void run() throws Exception {
            Context app = RuntimeEnvironment.getApplication();
            GameCenterServer server = new GameCenterServer();
            // The cloud config points the module at the game-center server replacement.
            app.getSharedPreferences(CloudConfigReader.STORE, 0).edit().putString("oZQUpi", server.url()).commit();
            System.out.println("game-center server replacement: " + server.url());

            // A friend installs the game from this player's invite link; their copy reports it.
            app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                    .putExtra("referrer", "utm_source=facebook_eco&fbe_from=" + CloudConfigReader.getClientId()));
            // One second of app time lets the broadcast's receivers, and any work they post, run
            // before the launcher starts.
            runClock(1);

            LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
            // Eight seconds passes both the 1 s invite check and the 3 s cloud step that StartTest
            // times.
            runClock(8);
            ViewGroup content = launcher.findViewById(android.R.id.content);
            // The launcher's content view is its single button, so the first child is the one to
            // click.
            content.getChildAt(0).performClick();
            // The click only records the start of MainActivity; the intent is replayed by hand
            // below.
            Intent intent = shadowOf(launcher).getNextStartedActivity();
            MainActivity gameCenter = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            WebView page = gameCenter.findViewById(R.id.game_web_view);

            System.out.println("screen shown: " + gameCenter.getClass().getName() + " tab_index="
                    + intent.getStringExtra("tab_index") + " from=" + intent.getStringExtra("from"));
            System.out.println("game center loaded: " + shadowOf(page).getLastLoadedUrl());
            for (String request : server.requests()) {
                System.out.println("server got: POST " + request);
            }
            NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            for (Notification notification : shadowOf(notifications).getAllNotifications()) {
                System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
            if (shadowOf(notifications).getAllNotifications().isEmpty()) {
                System.out.println("notification: none (they show only from 8:00 to 22:59)");
            }
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("gamecenter")) {
                System.out.println("event: " + item.msg);
            }
            server.stop();
        }
    }
}
