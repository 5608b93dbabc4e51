/*
 * Impression task that supplies the fixed name "impression" to EventReportTask and inherits its
 * once-per-item saving and payload hand-off unchanged.
 */
package com.adsdk.library.core.internal.report.tasks;

import com.adsdk.library.core.internal.report.tasks.ReportCallbacks.ReportCallback;
import com.adsdk.library.core.internal.storage.ReportStorage;

import java.util.Set;

import org.json.JSONObject;

public class ImpressionReportTask extends EventReportTask {
  public ImpressionReportTask(ReportCallback callback, ReportStorage storage, Set<String> events,
                              JSONObject item, double bid) {
    super("impression", callback, storage, events, item, bid);
  }
}
