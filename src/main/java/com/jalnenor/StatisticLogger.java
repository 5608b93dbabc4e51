/*
 * Forwards analytics events to a single EventLogger, created for the game center when the class
 * loads. logEvent passes along an event id and a Bundle of fields.
 */
package com.jalnenor;

import android.os.Bundle;

import ms.eventlog.EventLogger;

import org.alex.analytics.AnalyticsLoggerFactory;

public class StatisticLogger {
    private final static String TAG = StatisticLogger.class.getSimpleName();
    private static EventLogger eventLogger;

    private StatisticLogger(){}

    public static void logEvent(int eventId, Bundle bundle) {
        eventLogger.log(eventId, bundle);
    }

    static {
        eventLogger = AnalyticsLoggerFactory.create("gamecenter");
    }
}
