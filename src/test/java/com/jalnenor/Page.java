/*
 * Test helpers that drive the game-center screen under Robolectric the way the host game and its
 * web page do. open() builds the launcher and asks MainActivity to start itself from it.
 * Robolectric only records that start, so open() replays the captured intent into a new
 * controller. call() posts a bridge call and idles the main looper so the plugin and its reply
 * run, and lastAnswer() reads that reply back from the WebView. Looper time moves only when a
 * helper calls idleFor or waitFor, so posted and delayed work runs only then.
 */
package com.jalnenor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;

import com.chaos.library.PluginManager;
import com.jalnenor.host.LauncherActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/** Opens the game center as the game does, and talks to it as its page does. */
final class Page {

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static LauncherActivity launcher() {
        // setup() drives the activity through create, start, postCreate and resume, so whatever
        // its onCreate posts is already queued when this returns.
        return Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    static ActivityController<MainActivity> open(int tabIndex, String from) {
        LauncherActivity launcher = launcher();
        MainActivity.startThisActivity(launcher, tabIndex, from);
        // Robolectric records started activities instead of launching them, so the intent is taken
        // from the launcher's shadow and fed to a new controller by hand.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static WebView webView(Activity activity) {
        return activity.findViewById(R.id.game_web_view);
    }

    /** Calls GamePlugin through the bridge's JavaScript interface, as the page does. */
    static void call(Activity activity, String action, String arguments) {
        // The bridge is whatever the activity registered on its WebView under the name JsBridge;
        // the cast fails if another object was registered there.
        PluginManager bridge = (PluginManager) shadowOf(webView(activity)).getJavascriptInterface("JsBridge");
        // The action doubles as the callback id, so the callbackId in the answer tells which
        // action it replies to.
        bridge.exec("GamePlugin", action, arguments, action);
        // exec only posts to the main looper; idling for zero runs work that is due now, the
        // plugin call and the reply it posts, but no delayed task.
        idleFor(0);
    }

    static JSONObject lastAnswer(Activity activity) throws Exception {
        String script = shadowOf(webView(activity)).getLastEvaluatedJavascript();
        // Replies have the form JsBridge.onResult({...}); so the JSON lies between the first '('
        // and the last ')', e.g. JsBridge.onResult({"status":"OK"}); gives {"status":"OK"}.
        return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the clock in steps while other threads (network) work, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds of 10 ms real sleep plus 100 ms looper time: about 4 s of wall time
        // and 40 s of app time before the assertion fails.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idleFor(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences("com.jalnenor.v2.playerprefs", 0);
    }

    static void cloud(String key, String value) {
        // commit() writes synchronously, so the value is in place before the code under test reads
        // it.
        app().getSharedPreferences("cloud_config", 0).edit().putString(key, value).commit();
    }

    static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    static List<Notification> notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Moves the default time zone so that the hour of day is now the given one. */
    static void hourOfDay(int hour) {
        int utcHour = java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).getHour();
        // Keeps the offset in -11..+12 hours; e.g. hour 9 while UTC reads 23: floorMod(9 - 23 +
        // 11, 24) - 11 = 10, and 23 + 10 wraps to 9.
        int offset = Math.floorMod(hour - utcHour + 11, 24) - 11;
        TimeZone.setDefault(new SimpleTimeZone(offset * 3600000, "hour" + hour));
    }

    /** Remembers the WebView that loaded a page last, for WebViews that the code keeps to itself. */
    @Implements(WebView.class)
    public static class LastWebView extends ShadowWebView {
        /**
         * Static, so it outlives the shadow instance and is shared across tests in the JVM; tests
         * reset it to null before use.
         */
        static WebView last;
        @RealObject
        WebView real;

        @Implementation
        @Override
        protected void loadUrl(String url) {
            super.loadUrl(url);
            // Set after the parent shadow records the URL, so shadowOf(last).getLastLoadedUrl()
            // reads this same load.
            last = real;
        }
    }
}
