/*
 * Robolectric tests of the invite reward flow against a local GameCenterServer, whose url is
 * stored under cloud key oZQUpi, with the hour fixed at 12. friendsInstalled reports invites for
 * this device's client id. inviteCheck runs delaySendMessage, waits for its request and the count
 * log line, advances 5 s and returns the first notification, if any. The tests cover reward and
 * lottery notifications, the hour window, install referrer handling, and the request and response
 * formats.
 */
package com.jalnenor;

import static com.jalnenor.Page.app;
import static com.jalnenor.Page.notifications;
import static com.jalnenor.Page.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Intent;

import com.jalnenor.net.CommonRequest;
import com.jalnenor.net.CommonResponse;
import com.jalnenor.net.GameCenterNetManager;
import com.jalnenor.server.GameCenterServer;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

import ms.config.CloudConfigReader;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InviteRewardTest {
    private final TimeZone zone = TimeZone.getDefault();
    private GameCenterServer server;

    @Before
    public void setUp() throws Exception {
        // A new process: no invite notification shown yet.
        Field shown = GameCenterNetManager.class.getDeclaredField("isShowInviteNotification");
        // Static state outlives a test in the same JVM, so it is reset before each one.
        shown.setAccessible(true);
        shown.set(null, false);
        server = new GameCenterServer();
        Page.cloud("oZQUpi", server.url());
        // Noon lies inside the 8-to-22 window in which notifications are posted.
        Page.hourOfDay(12);
    }

    @After
    public void tearDown() {
        server.stop();
        TimeZone.setDefault(zone);
    }

    private void friendsInstalled(int friends) throws Exception {
        for (int i = 0; i < friends; i++) {
            // Each call reports one installed friend for this device's own client id, so the
            // server's invite count rises by one.
            GameCenterNetManager.requestReport(app(), CloudConfigReader.getClientId());
        }
        // Reports go out asynchronously; this polls until the server has counted all of them.
        Page.waitFor(() -> server.inviteCount(CloudConfigReader.getClientId()) == friends);
    }

    private Notification inviteCheck() throws Exception {
        int before = server.requests().size();
        GameCenterNetManager.delaySendMessage(app());
        Page.waitFor(() -> server.requests().size() > before);
        // The thisTimeInviteNumber log line shows the reply was handled; the idle then passes the
        // 5 s posting delay.
        Page.waitFor(() -> Page.logs("GameCenterNetManager").stream().anyMatch(m -> m.contains("thisTimeInviteNumber")));
        Page.idleFor(5000);
        return notifications().isEmpty() ? null : notifications().get(0);
    }

    private static String text(Notification notification, String key) {
        return notification.extras.getCharSequence(key).toString();
    }

    @Test
    public void newInvitesPostTheRewardAfterFiveSecondsAndStoreTheCounts() throws Exception {
        friendsInstalled(3);
        // With 3 invites on the server and 1 seen last time, this check finds 3 - 1 = 2 new
        // friends.
        prefs().edit().putInt("last_total_invite_number", 1).commit();
        // An award number of 100 for each friend gives 2 × 100 = 200 coins in the text.
        Page.cloud("XH6C80d", "100");
        GameCenterNetManager.delaySendMessage(app());
        Page.waitFor(() -> prefs().getInt("this_time_invite_number", 0) == 2);
        // 4800 ms is still before the 5 s delay; the next 200 ms reach it.
        Page.idleFor(4800);
        assertTrue(notifications().isEmpty());
        Page.idleFor(200);
        Notification reward = notifications().get(0);
        assertEquals("Reward notification", text(reward, Notification.EXTRA_TITLE));
        assertEquals("Oh！200 coins has sent to you for 2 friends that invited,please get it 。",
                text(reward, Notification.EXTRA_TEXT));
        assertEquals(3, prefs().getInt("total_invite_number", 0));
    }

    @Test
    public void withoutAnAwardNumberTheRewardTextIsGeneric() throws Exception {
        // No award number is set here, so the text gives no coin amount.
        friendsInstalled(1);
        assertEquals(" Oh！the rewards has sent to you for 1 friends that invited,please get it",
                text(inviteCheck(), Notification.EXTRA_TEXT));
    }

    @Test
    public void noNewInvitesWithLotteryTimesLeftPostTheLottery() throws Exception {
        // No new invites on the server but lottery times left, so the lottery notification is
        // posted instead.
        prefs().edit().putInt("cloud_lottery_left_times", 2).commit();
        Notification lottery = inviteCheck();
        assertEquals("500 free coins are waiting for you！", text(lottery, Notification.EXTRA_TITLE));
        assertEquals("Get the reward now！", text(lottery, Notification.EXTRA_TEXT));
    }

    @Test
    public void noLotteryInsideTheIntervalSinceTheLastOne() throws Exception {
        // A last lottery time of now falls inside the required interval, so nothing is posted even
        // with times left.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        prefs().edit().putInt("cloud_lottery_left_times", 2).putString("last_lottery_time", now).commit();
        assertNull(inviteCheck());
    }

    @Test
    public void anUnreachableServerLeadsToTheLotteryCheck() throws Exception {
        // With the server stopped the invite request fails, and the check still goes on to the
        // lottery notification.
        server.stop();
        prefs().edit().putInt("cloud_lottery_left_times", 2).commit();
        GameCenterNetManager.delaySendMessage(app());
        Page.waitFor(() -> !notifications().isEmpty());
    }

    @Test
    public void nothingIsPostedOutsideEightToTwentyTwo() throws Exception {
        friendsInstalled(1);
        // Hour 23 is outside the window, so nothing is posted, yet the new-invite count is still
        // stored.
        Page.hourOfDay(23);
        assertNull(inviteCheck());
        assertEquals(1, prefs().getInt("this_time_invite_number", 0));
    }

    @Test
    public void facebookReferrerReportsTheInviterAndLogsSuccess() throws Exception {
        app().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source%3Dfacebook_eco%26fbe_from%3Dfriend42"));
        Page.waitFor(() -> server.inviteCount("friend42") == 1);
        assertEquals(Collections.singletonList("67240565 Bundle[{name_s=report_success, from_source_s=friend42}]"),
                Page.logs("gamecenter"));
        assertTrue(prefs().getBoolean("invited_first_install", false));
    }

    @Test
    public void otherReferrersLogTheFailureWithTheirReason() {
        app().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=google"));
        Page.idleFor(0);
        // A non-matching referrer logs report_failed with the raw referrer as from_source; a
        // missing one logs "referrer is null".
        assertEquals(Collections.singletonList("67240565 Bundle[{name_s=report_failed, from_source_s=utm_source=google}]"),
                Page.logs("gamecenter"));
        app().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER"));
        Page.idleFor(0);
        assertTrue(Page.logs("gamecenter").contains("67240565 Bundle[{name_s=report_failed, from_source_s=referrer is null}]"));
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void requestBodyHoldsTheCommonPartsBesideTheParametersAndGoesToTheCloudAddress() throws Exception {
        GameCenterNetManager.requestReport(app(), "friend7");
        Page.waitFor(() -> server.requests().size() == 1);
        String request = server.requests().get(0);
        // Each recorded request is the path, a space and then the JSON body, so both parts are
        // split at the first space.
        JSONObject body = new JSONObject(request.substring(request.indexOf(' ') + 1));
        assertEquals("/v1/comJalnenor/invite/report", request.substring(0, request.indexOf(' ')));
        assertEquals("friend7", body.getString("invite_cid"));
        assertEquals(CloudConfigReader.getClientId(), body.getJSONObject("device").getString("clientId"));
        assertEquals("com.jalnenor", body.getJSONObject("appInfo").getString("packageName"));
        assertEquals(14, body.getJSONObject("location").getString("localTime").length());

        // With the cloud entry removed, CommonRequest falls back to its built-in server address.
        app().getSharedPreferences("cloud_config", 0).edit().remove("oZQUpi").commit();
        assertEquals("https://game-center.provider.example/v1/x",
                new CommonRequest(app(), "/v1/x", Collections.<String, String>emptyMap()).getServerUrl());
    }

    @Test
    public void aNonZeroErrorCodeGivesNoData() {
        Response response = new Response.Builder().request(new Request.Builder().url(server.url()).build())
                .protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(ResponseBody.create(MediaType.parse("application/json"), "{\"error_code\":3,\"data\":{}}"))
                .build();
        // error_code 3 is non-zero, so the parser leaves data null even though the body holds a
        // data object.
        assertNull(new CommonResponse().parser(response).data);
    }
}
