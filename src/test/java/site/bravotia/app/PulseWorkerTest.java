/*
 * One test checks PulseWorker: in Tor mode it starts Tor, Tor becomes ready while the worker runs,
 * and Tor is stopped again afterwards. A listener on TorManager records whether Tor was ready at
 * any notification. While LiveService.running is set, the worker returns success and leaves Tor
 * off.
 */
package site.bravotia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.work.ListenableWorker;
import androidx.work.testing.TestWorkerBuilder;

import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.AppPreferencesState;
import app.core.TorManager;
import app.core.TorState;

@RunWith(RobolectricTestRunner.class)
public class PulseWorkerTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void startsTorForTheCheckAndStopsItAfterwards() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppPreferencesState.prefs.edit().putString("mode", "tor").commit();
        TestSupport.bindTorStandIn();
        AtomicBoolean sawReady = new AtomicBoolean();
        // The cast matches TorManager's listener type. compareAndSet(false, ...) keeps the value
        // true once readiness has been seen.
        TorManager.listeners.add((kotlin.jvm.functions.Function0<Object>) () -> {
            sawReady.compareAndSet(false, TorManager.isReady());
            return null;
        });
        PulseWorker worker = TestWorkerBuilder.from(context, PulseWorker.class, Executors.newSingleThreadExecutor()).build();
        // doWork() blocks, so it runs on its own thread while this thread moves the main looper
        // forward.
        Future<ListenableWorker.Result> result = Executors.newSingleThreadExecutor().submit(worker::doWork);
        // TorManager polls the stand-in every 500 ms of the main looper's clock.
        for (int i = 0; i < 100 && !result.isDone(); i++) {
            // At most 100 steps of 500 ms, or 50 seconds of looper time. The short real sleep lets
            // the worker thread act between steps.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }

        assertEquals(ListenableWorker.Result.success(), result.get());
        assertTrue("Tor was started and became ready for the check", sawReady.get());
        assertEquals("Tor started by the worker is stopped again", TorState.OFF, TorManager.status);

        // While the instant service runs, the worker leaves the check to it and starts nothing.
        LiveService.running = true;
        assertEquals(ListenableWorker.Result.success(), worker.doWork());
        assertEquals(TorState.OFF, TorManager.status);
    }
}
