/*
 * In-memory report list. save appends under the object lock, and getReports returns a new list
 * holding the same report objects, so later changes to a report still show through it.
 */
package com.adsdk.library.core.internal.storage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ReportStorage {
  private final List<JSONObject> reports = new ArrayList<>();

  public synchronized void save(JSONObject report) {
    reports.add(report);
  }

  public synchronized List<JSONObject> getReports() {
    return new ArrayList<>(reports);
  }
}
