/*
 * Reads the install referrer broadcast and parses its query-style text into key/value pairs. When
 * utm_source equals one fixed value and fbe_from is non-empty, it reports fbe_from through the
 * network manager, logs success and records invited_first_install in shared preferences. Every
 * other outcome logs report_failed, carrying either the raw referrer or a reason naming the step
 * that failed.
 */
package com.jalnenor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.jalnenor.net.GameCenterNetManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class installListener extends BroadcastReceiver {
    private static String installID_ = "bnc_no_value";

    private void eventInstallReferrerFailed(String reason) {
        Bundle bundle = new Bundle();
        bundle.putString("name_s", "report_failed");
        if (!TextUtils.isEmpty(reason)) {
            bundle.putString("from_source_s", reason);
        }
        StatisticLogger.logEvent(67240565, bundle);
    }

    private void processReferrerInfo(Context context, String decodedReferrerString, long referrerClickTime,
                                     long appInstallTime) {
        // The reason is refined as parsing gets further, so the failure event can tell a missing
        // referrer apart from a decoding error.
        String reason = "referrer is null";
        if (decodedReferrerString != null) {
            reason = "referrer is null,IllegalArgumentException";
            try {
                // Decoded once as a whole and again per key and value:
                // utm_source%3Dx%26fbe_from%3Dy becomes utm_source=x&fbe_from=y before splitting.
                String decoded = URLDecoder.decode(decodedReferrerString, "UTF-8");
                Map<String, String> resultSet = new HashMap<>();
                String[] params = decoded.split("&");
                for (String param:params) {
                    if (!TextUtils.isEmpty(param)) {
                        String splitter = "=";
                        // Splits on = if present, otherwise on -, otherwise skips the part. Only
                        // the first two pieces are kept, so a=b=c stores a→b, and a= with no value
                        // is dropped.
                        if (param.contains(splitter)) {

                        } else if (param.contains("-")) {
                            splitter = "-";
                        } else {
                            continue;
                        }
                        String[] keyValuePair = param.split(splitter);
                        if (keyValuePair.length > 1) {
                            resultSet.put(URLDecoder.decode(keyValuePair[0], "UTF-8"),
                                    URLDecoder.decode(keyValuePair[1], "UTF-8"));

                        }
                    }
                }

                String from = resultSet.get("utm_source");
                if ("facebook_eco".equals(from)) {
                    from = resultSet.get("fbe_from");
                    if (!TextUtils.isEmpty(from)) {
                        reportInstallReferrer(context, from);
                        return;
                    }
                }
                // Reached when the source does not match or fbe_from is empty. In that case the
                // raw referrer is logged as the reason.
                eventInstallReferrerFailed(decodedReferrerString);
                return;
            } catch (UnsupportedEncodingException e) {
                reason = "referrer is null,UnsupportedEncodingException";
            } catch (IllegalArgumentException e) {
            }
        }

        // A malformed % escape makes URLDecoder throw IllegalArgumentException, which leaves the
        // reason as it was set just before the try.
        eventInstallReferrerFailed(reason);
    }

    private void reportInstallReferrer(Context ctx, String url) {
        GameCenterNetManager.requestReport(ctx, url);

        Bundle bundle = new Bundle();
        bundle.putString("name_s", "report_success");
        bundle.putString("from_source_s", url);
        StatisticLogger.logEvent(67240565, bundle);
        SharedPreferences preferences = ctx.getSharedPreferences(
                ctx.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
        // commit writes synchronously, so the flag is on disk before onReceive returns.
        preferences.edit().putBoolean("invited_first_install", true).commit();
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String stringReferrer = intent.getStringExtra("referrer");
        // A missing referrer extra gives null and the referrer is null failure. Both time
        // arguments are passed as 0 and are not read.
        processReferrerInfo(ctx, stringReferrer, 0, 0);
    }
}
