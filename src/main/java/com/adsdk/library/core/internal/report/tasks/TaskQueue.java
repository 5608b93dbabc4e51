package com.adsdk.library.core.internal.report.tasks;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs the tasks one after another, in order, off the caller's thread. */
public class TaskQueue {
  private final ExecutorService executor = Executors.newSingleThreadExecutor();

  public void enqueue(Runnable task) {
    executor.execute(task);
  }
}
