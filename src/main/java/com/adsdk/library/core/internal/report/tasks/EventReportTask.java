/*
 * Shared base for the event tasks. run() returns early when the caller's set already holds this
 * event. Otherwise it builds a report from the item, the event name and the bid, adds the event to
 * the set, saves the report and makes it the callback's payload. Callers must pass the same set
 * for every task of one item, or the check cannot catch repeats.
 */
package com.adsdk.library.core.internal.report.tasks;

import com.adsdk.library.core.internal.report.tasks.ReportCallbacks.ReportCallback;
import com.adsdk.library.core.internal.storage.ReportStorage;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports its event once per item: events holds the events already reported for the item.
 */
abstract class EventReportTask implements Runnable {
  private final ReportCallback callback;
  private final ReportStorage storage;
  private final Set<String> events;
  private final JSONObject item;
  private final double bid;
  private final String event;

  EventReportTask(String event, ReportCallback callback, ReportStorage storage, Set<String> events,
                  JSONObject item, double bid) {
    this.event = event;
    this.callback = callback;
    this.storage = storage;
    this.events = events;
    this.item = item;
    this.bid = bid;
  }

  @Override
  public void run() {
    if (events.contains(event)) {
      return;
    }
    JSONObject report = new JSONObject();
    try {
      report.put("item", item);
      report.put("event", event);
      report.put("bid", bid);
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
    // The event is recorded before saving, so a later task for the same item and event, run on the
    // same set, stops at the contains check.
    events.add(event);
    storage.save(report);
    callback.setPayload(report);
  }
}
