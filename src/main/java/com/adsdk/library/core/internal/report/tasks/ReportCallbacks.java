/*
 * Non-instantiable holder for ReportCallback, the get/set slot through which report tasks share
 * the latest payload.
 */
package com.adsdk.library.core.internal.report.tasks;

import org.json.JSONObject;

public final class ReportCallbacks {
  private ReportCallbacks() {
  }

  public interface ReportCallback {
    JSONObject getPayload();

    void setPayload(JSONObject payload);
  }
}
