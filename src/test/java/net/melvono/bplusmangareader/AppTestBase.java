package net.melvono.bplusmangareader;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import mangasite.MangaSite;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the site stand-in afresh for each test and runs the main looper until a condition holds. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected MangaSite site;

    @Before
    public void startSite() {
        // Reset before every test, because tests add chapters and make the site unreachable, and
        // each one expects the same starting series.
        site = MangaSite.get();
        site.reset();
    }

    /** Lets the background tasks a test started end within it, so none reaches into the next test. */
    @After
    public void finishBackgroundTasks() {
        // The executor is declared as a plain Executor, so the cast is what allows reading its
        // active count and queue.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
        // One more idle delivers any results that the last task posted to the main thread before
        // the next test starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper while background tasks run, until the condition holds or 20 s pass. */
    public static void waitFor(BooleanSupplier condition) {
        // The 20 s deadline ends the loop because fail throws, so a condition that never holds
        // cannot hang the run.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling comes first, so a condition that pending main-thread work already satisfies
            // returns without sleeping.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure rather than an unchecked wait.
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the services the app started, as the system would; returns how many ran. */
    @SuppressWarnings("unchecked")
    public static int runStartedServices() {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        int count = 0;
        // The queue is read again on each pass, so services started by one run here are also run
        // and counted.
        for (Intent intent = application.getNextStartedService(); intent != null; intent = application.getNextStartedService()) {
            try {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(type)) {
                    // handleIntent runs the work on the test thread, so it has finished before the
                    // next intent is taken.
                    Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent().destroy();
                } else {
                    // Plain services get one start command, with flags 0 and start id 1, and are
                    // left running.
                    Robolectric.buildService((Class<? extends Service>) type, intent).create().startCommand(0, 1);
                }
                count++;
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        return count;
    }
}
