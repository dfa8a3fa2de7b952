/*
 * Checks that makeTextNotCloseActivity shows its text and leaves the activity open, and that
 * makeText shows its text and finishes the activity. A worker thread is also tested, which returns
 * only after the main looper runs.
 */
package com.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ToastToolTest {

    @Test
    public void onTheMainThreadItReturns() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ToastTool.makeTextNotCloseActivity(activity, "stay");
        assertEquals("stay", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        ToastTool.makeText(activity, "close");
        assertEquals("close", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fromABackgroundThreadItShowsAndCloses() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Thread thread = new Thread(() -> ToastTool.makeText(activity, "from worker"));
        // Daemon, so a worker still stuck in makeText cannot keep the JVM alive after the test.
        thread.setDaemon(true);
        thread.start();
        long deadline = System.currentTimeMillis() + 5000;
        // Only waits, up to 5 s and without running the main looper, for the worker to finish the
        // activity.
        while (!activity.isFinishing() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertEquals("from worker", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // Each pass moves the main looper on by one simulated second and gives the worker 20 ms to
        // end, for at most 100 passes.
        for (int i = 0; i < 100 && thread.isAlive(); i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            thread.join(20);
        }
        assertFalse("the worker returns once the toast is over", thread.isAlive());
    }
}
