/*
 * Reads whatever payload the callback holds when the task runs and sets displayed=true on that
 * same object. Report tasks store their report and set it as the payload as one instance, so the
 * flag also shows up in the stored report.
 */
package com.adsdk.library.core.internal.report.tasks;

import com.adsdk.library.core.internal.report.tasks.ReportCallbacks.ReportCallback;

import org.json.JSONException;
import org.json.JSONObject;

/** Marks the current payload as displayed; nothing when there is none. */
public class DisplayReportTask implements Runnable {
  private final ReportCallback callback;

  public DisplayReportTask(ReportCallback callback) {
    this.callback = callback;
  }

  @Override
  public void run() {
    JSONObject payload = callback.getPayload();
    if (payload == null) {
      return;
    }
    try {
      payload.put("displayed", true);
    } catch (JSONException e) {
      // Wraps the checked exception as an unchecked one so run() keeps Runnable's signature.
      throw new IllegalStateException(e);
    }
  }
}
