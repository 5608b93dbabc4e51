// Stand-in for the analytics library's logger factory, a service that is not rebuilt.
package org.alex.analytics;

import ms.eventlog.EventLogger;

public class AnalyticsLoggerFactory {

    public static EventLogger create(String name) {
        return new EventLogger(name);
    }
}
