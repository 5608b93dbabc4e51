/*
 * Turns impression, click and display reports into tasks on a shared task queue, and passes itself
 * to each task as its callback. Impression and click tasks also receive the storage, the event
 * set, the item and the bid, while display tasks get only the callback.
 */
package com.adsdk.library.core.internal.report;

import com.adsdk.library.core.internal.storage.ReportStorage;
import com.adsdk.library.core.internal.report.tasks.ClickReportTask;
import com.adsdk.library.core.internal.report.tasks.DisplayReportTask;
import com.adsdk.library.core.internal.report.tasks.ImpressionReportTask;
import com.adsdk.library.core.internal.report.tasks.ReportCallbacks.ReportCallback;
import com.adsdk.library.core.internal.report.tasks.TaskQueue;

import java.util.HashSet;

import org.json.JSONObject;

public class ReportDispatcher implements ReportCallback {
  private final TaskQueue taskQueue;
  private final ReportStorage storage;
  /**
   * Single payload slot reached through the callback methods; each set replaces the previous
   * value, and it stays null until something sets it.
   */
  private JSONObject payload;

  public ReportDispatcher(ReportStorage storage, TaskQueue taskQueue) {
    this.storage = storage;
    this.taskQueue = taskQueue;
  }

  public void reportImpression(JSONObject item,
                               HashSet<String> events,
                               double bid) {
    taskQueue.enqueue(new ImpressionReportTask(this, storage, events, item, bid));
  }

  public void reportClick(JSONObject item,
                          HashSet<String> events,
                          double bid) {
    taskQueue.enqueue(new ClickReportTask(this, storage, events, item, bid));
  }

  public void reportDisplay() {
    taskQueue.enqueue(new DisplayReportTask(this));
  }

  @Override
  public JSONObject getPayload() {
    return payload;
  }

  @Override
  public void setPayload(JSONObject payload) {
    this.payload = payload;
  }
}
