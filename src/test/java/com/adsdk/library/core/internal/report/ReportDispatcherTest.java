/*
 * Tests for ReportDispatcher, which is built from a ReportStorage and a TaskQueue. Each test calls
 * report methods, uses drain() to wait until the single queue thread has run everything queued so
 * far, and then checks the stored reports, their fields and the shared payload.
 */
package com.adsdk.library.core.internal.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.adsdk.library.core.internal.report.tasks.TaskQueue;
import com.adsdk.library.core.internal.storage.ReportStorage;

import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;

public class ReportDispatcherTest {
    private final ReportStorage storage = new ReportStorage();
    private final TaskQueue queue = new TaskQueue();
    private final ReportDispatcher dispatcher = new ReportDispatcher(storage, queue);

    // The queue runs in order: once this task has run, all before it have.
    private void drain() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        queue.enqueue(done::countDown);
        // Fails the test instead of hanging if the queue has not reached the latch within five
        // seconds.
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void impressionClickAndDisplayAreReported() throws Exception {
        JSONObject item = new JSONObject().put("id", "ad1");
        HashSet<String> events = new HashSet<>();
        // Queued before any report exists, so the display task finds no payload and changes
        // nothing; the check after the first drain confirms that the impression is not marked.
        dispatcher.reportDisplay();
        dispatcher.reportImpression(item, events, 0.5);
        drain();
        assertNull(storage.getReports().get(0).opt("displayed"));
        dispatcher.reportClick(item, events, 0.5);
        // This display runs after the click in queue order, so it marks the click report, now the
        // latest payload, and leaves the impression unmarked.
        dispatcher.reportDisplay();
        drain();

        assertEquals(2, storage.getReports().size());
        JSONObject impression = storage.getReports().get(0);
        assertEquals("impression", impression.getString("event"));
        assertSame(item, impression.get("item"));
        assertEquals(0.5, impression.getDouble("bid"), 0);
        JSONObject click = storage.getReports().get(1);
        assertEquals("click", click.getString("event"));
        assertSame(click, dispatcher.getPayload());
        assertTrue(click.getBoolean("displayed"));
        assertFalse(impression.has("displayed"));
    }

    @Test
    public void eachEventIsReportedOncePerItem() throws Exception {
        HashSet<String> firstItem = new HashSet<>();
        HashSet<String> secondItem = new HashSet<>();
        dispatcher.reportImpression(new JSONObject(), firstItem, 1);
        // Uses the same events set as the call before, so this second impression is skipped, while
        // the separate set for the next item lets it through: 2 reports in all.
        dispatcher.reportImpression(new JSONObject(), firstItem, 1);
        dispatcher.reportImpression(new JSONObject(), secondItem, 1);
        drain();
        assertEquals(2, storage.getReports().size());
    }
}
