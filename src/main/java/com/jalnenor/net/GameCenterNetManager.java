/*
 * Drives invite rewards and lottery reminders on the main thread. delaySendMessage posts two
 * messages to a main-looper Handler: the invite-count request after one second and cloud
 * initialisation after three. The request callback compares the server's invite count with a
 * stored total. When new invites appear it schedules a reward notification; otherwise, or on any
 * failure, it falls back to the lottery reminder. Both paths show their notification five seconds
 * later through showNotification, which is limited to daytime hours and logs statistic events. The
 * static flag isShowInviteNotification is shared between the paths and, once set, suppresses
 * lottery reminders for the rest of the process.
 */
package com.jalnenor.net;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.jalnenor.MachbirdCloud;
import com.jalnenor.NotificationTransferActivity;
import com.jalnenor.R;
import com.jalnenor.StatisticLogger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import ms.config.CloudConfigReader;

import org.net.Callback;
import org.net.NetCall;
import org.net.Result;
import org.json.JSONException;
import org.json.JSONObject;

public class GameCenterNetManager {
    /**
     * The next four constants are keys passed to CloudConfigReader.getValue for the box interval,
     * the box push title, the box award amount and the per-invite coin amount, as their names
     * state.
     */
    private static final String MACHBIRD_GAMECENTER_BOX_INTERVAL = "AGcTku";
    private static final String MACHBIRD_GAMECENTER_BOX_PUSH = "BHXu6UV";
    private static final String MACHBIRD_GAMECENTER_ENTRY_BOX_AWARD = "y9Ew52";
    private static final String MACHBIRD_GAMECENTER_INVITE_AWARD_NUM = "XH6C80d";
    private static final String TAG = "GameCenterNetManager";
    // what == 1: request the invite count, what == 2: initialise the cloud config
    private static Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // sendMessage stores the Context in msg.obj so that this static handler can use it.
            Context context = (Context) msg.obj;
            if (msg.what == 1) {
                Log.d(GameCenterNetManager.TAG, "开始执行邀请请求");
                GameCenterNetManager.requestInviteNumber(context);
            } else if (msg.what == 2) {
                Log.d(GameCenterNetManager.TAG, "开始初始化云控");
                MachbirdCloud.initCloud(context);
            }
        }
    };
    /**
     * This flag is set when an invite notification is scheduled and is never cleared in this
     * class. While it is true, createLotteryNotification does nothing.
     */
    private static boolean isShowInviteNotification = false;

    // Shifts the first character down by 32, turning a lower-case ASCII letter into upper case
    private static String captureName(String name) {
        // An empty segment makes cs[0] throw. A first character that is not a lower-case letter is
        // shifted as well, for example 'A' (65) becomes '!' (33).
        char[] cs = name.toCharArray();
        cs[0] = (char) (cs[0] - 32);
        return String.valueOf(cs);
    }

    private static void createInviteNotification(final Context context, final String content) {
        Log.e(TAG, "createInviteNotification start");
        // The flag is set before the delayed show, so the lottery reminder is suppressed even if
        // the hour check later drops this notification.
        isShowInviteNotification = true;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Tab index 1 is passed to NotificationTransferActivity, while the lottery
                // reminder uses 0.
                GameCenterNetManager.showNotification(context, "Reward notification", content, 1);
            }
        }, 5000);
    }

    private static void createLotteryNotification(final Context context) {
        if (!isShowInviteNotification) {
            // This is the same preferences file that the invite callback reads and writes.
            SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
            int left_times = sharedPreferences.getInt("cloud_lottery_left_times", 0);
            if (left_times <= 0) {
                return;
            }
            // A negative or unparsable value falls back to 500, for example "-3" gives 500, "abc"
            // gives 500 and "200" gives 200.
            String awardNumStr = CloudConfigReader.getValue(MACHBIRD_GAMECENTER_ENTRY_BOX_AWARD, "500");
            int awardNum = 500;
            try {
                int num = Integer.parseInt(awardNumStr);
                if (num >= 0) {
                    awardNum = num;
                }
            } catch (Exception e) {
            }
            // The default title embeds the award, for example "500 free coins are waiting for
            // you！".
            final String title = CloudConfigReader.getValue(MACHBIRD_GAMECENTER_BOX_PUSH, awardNum + " free coins are waiting for you！");
            String timeStr = sharedPreferences.getString("last_lottery_time", "");
            Runnable showRunnable = new Runnable() {
                @Override
                public void run() {
                    GameCenterNetManager.showNotification(context, title, "Get the reward now！", 0);
                }
            };
            // When no last lottery time is stored, the reminder is scheduled without any interval
            // check.
            if ("".equals(timeStr)) {
                mHandler.postDelayed(showRunnable, 5000);
                return;
            }
            String intervalStr = CloudConfigReader.getValue(MACHBIRD_GAMECENTER_BOX_INTERVAL, "1800");
            // The stored time is parsed in the default time zone. A string that does not match the
            // pattern throws, is caught below, and no reminder is shown.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            try {
                long elapsed = System.currentTimeMillis() - sdf.parse(timeStr).getTime();
                // Minimum number of seconds between two lottery notifications
                int interval = 1800;
                try {
                    int num = Integer.parseInt(intervalStr);
                    if (num >= 0) {
                        interval = num;
                    }
                } catch (Exception e) {
                }
                // The comparison uses whole seconds and is strict. With interval 1800, an elapsed
                // time of 1,800,999 ms gives 1800 and no reminder, while 1,801,000 ms gives 1801
                // and shows it. A stored time in the future gives a negative value and no
                // reminder.
                if (elapsed / 1000 > interval) {
                    mHandler.postDelayed(showRunnable, 5000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Both delays count from this call, so the invite request runs about two seconds before cloud
     * initialisation.
     */
    public static void delaySendMessage(Context context) {
        sendMessage(context, 1, 1000);
        sendMessage(context, 2, 3000);
    }

    private static void eventNotificationEnable() {
        Bundle bundle = new Bundle();
        bundle.putString("name_s", "_push");
        bundle.putString("action_s", "are_notifications_enabled");
        StatisticLogger.logEvent(67244405, bundle);
    }

    /**
     * push_receive_message is logged for every shown notification, and are_notifications_enabled
     * is logged as well only when the app's notifications are enabled.
     */
    private static void eventReceive(Context context) {
        Bundle bundle = new Bundle();
        bundle.putString("name_s", "_push");
        bundle.putString("action_s", "push_receive_message");
        StatisticLogger.logEvent(67244405, bundle);
        if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            eventNotificationEnable();
        }
    }

    // Joins the package name segments in camel case, e.g. "com.foo.bar" -> "comFooBar"
    private static String getGameId(Context context) {
        String[] ss = context.getPackageName().split("\\.");
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < ss.length; i++) {
            // The first segment is kept as it is, and each later segment is capitalised by
            // captureName.
            builder.append(i == 0 ? ss[i] : captureName(ss[i]));
        }
        Log.e(TAG, "GameId: " + builder.toString());
        return builder.toString();
    }

    private static void requestInviteNumber(final Context context) {
        // The body carries the common parameters plus clientId, for example POSTing to
        // "/v1/comFooBar/invite/get".
        String uri = "/v1/" + getGameId(context) + "/invite/get";
        Map<String, String> map = new HashMap<>();
        map.put("clientId", CloudConfigReader.getClientId());
        CommonRequest request = new CommonRequest(context, uri, map);
        NetCall<JSONObject> netCall = new NetCall<>(context, request, new CommonResponse());
        Log.d(TAG, "layer: in ");
        netCall.enqueue(new Callback<JSONObject>() {
            @Override
            public void onFail(Exception e) {
                // A network failure falls back to the lottery reminder.
                GameCenterNetManager.createLotteryNotification(context);
            }

            @Override
            public void onFinished(Result<JSONObject> result) {
                // data is null whenever CommonResponse rejected the response, and that case also
                // falls through to the lottery reminder.
                if (result != null && result.data != null) {
                    try {
                        // This expects {"data":{"count":N}}. A missing key throws JSONException,
                        // which is caught, and the lottery reminder follows.
                        int count = result.data.getJSONObject("data").getInt("count");
                        Log.e(GameCenterNetManager.TAG, "onFinished: 获取邀请人数成功,人数:" + count);
                        SharedPreferences gamePreferences = context.getSharedPreferences(context.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
                        // When no value is stored, oldCount is 0. For example, count 5 with
                        // oldCount 3 gives 2 new invites.
                        int oldCount = gamePreferences.getInt("last_total_invite_number", 0);
                        int thisTimeInviteNumber = count - oldCount;
                        Log.e(GameCenterNetManager.TAG, "onFinished: thisTimeInviteNumber is " + thisTimeInviteNumber);
                        if (thisTimeInviteNumber > 0) {
                            int coin = 0;
                            try {
                                // A missing or unparsable value leaves coin at 0, which selects
                                // the message without a coin amount.
                                coin = Integer.parseInt(CloudConfigReader.getValue(GameCenterNetManager.MACHBIRD_GAMECENTER_INVITE_AWARD_NUM, "0"));
                            } catch (Exception e) {
                                Log.e(GameCenterNetManager.TAG, "onFinished: e");
                            }
                            String s = " Oh！the rewards has sent to you for " + thisTimeInviteNumber + " friends that invited,please get it";
                            if (coin > 0) {
                                // For example, coin 100 with 2 new invites gives "Oh！200 coins has
                                // sent to you for 2 friends that invited…".
                                s = "Oh！" + (coin * thisTimeInviteNumber) + " coins has sent to you for " + thisTimeInviteNumber + " friends that invited,please get it 。";
                            }
                            GameCenterNetManager.createInviteNotification(context, s);
                            SharedPreferences.Editor editor = gamePreferences.edit();
                            editor.putInt("total_invite_number", count);
                            editor.putInt("this_time_invite_number", thisTimeInviteNumber);
                            editor.apply();
                            // This return skips the lottery reminder. A zero or negative
                            // difference falls through to it instead.
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                GameCenterNetManager.createLotteryNotification(context);
            }
        });
    }

    /**
     * Tells the server that this client was invited by inviteClientId. Both the success result and
     * any failure are ignored.
     */
    public static void requestReport(Context context, String inviteClientId) {
        String uri = "/v1/" + getGameId(context) + "/invite/report";
        Map<String, String> map = new HashMap<>();
        map.put("clientId", CloudConfigReader.getClientId());
        map.put("invite_cid", inviteClientId);
        new NetCall<>(context, new CommonRequest(context, uri, map), new CommonResponse()).enqueue(new Callback<JSONObject>() {
            @Override
            public void onFail(Exception e) {
            }

            @Override
            public void onFinished(Result<JSONObject> result) {
            }
        });
    }

    private static void sendMessage(Context context, int what, long delayMillis) {
        Message message = new Message();
        message.obj = context;
        message.what = what;
        mHandler.sendMessageDelayed(message, delayMillis);
    }

    // Shown only between 8:00 and 22:59
    private static void showNotification(Context context, String title, String content, int tabIndex) {
        // The hour comes from the default time zone, so 22:59 passes while 23:00 and 07:59 return
        // before any event is logged.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (hour < 8 || hour > 22) {
            return;
        }
        eventReceive(context);

        Intent intent = new Intent(context, NotificationTransferActivity.class);
        intent.putExtra("tab_index", "" + tabIndex);
        // Request code 0 with FLAG_CANCEL_CURRENT means each new notification replaces the
        // previous pending intent and its tab_index extra.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channel "111" must exist on Android 8 and later for the builder below. Creating it again
        // with the same id does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "111";
            NotificationChannel notificationChannel = new NotificationChannel(id, "system", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription("info");
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Notification notification = new NotificationCompat.Builder(context, "111")
                .setContentTitle(title)
                .setContentText(content)
                .setWhen(System.currentTimeMillis()).setAutoCancel(true)
                .setSmallIcon(R.drawable.logo)
                .setContentIntent(pendingIntent)
                .build();
        // Both paths use the fixed id 1, so a later notification replaces whichever one is still
        // showing.
        notificationManager.notify(1, notification);
    }
}
