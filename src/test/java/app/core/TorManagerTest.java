package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import site.bravotia.app.TestSupport;

/** Job 13: Tor's state follows the service's status broadcasts until it is stopped. */
@RunWith(RobolectricTestRunner.class)
public class TorManagerTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void statusBroadcastsDriveTheStateUntilStopped() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        TestSupport.bindTorStandIn();
        int[] notified = new int[1];
        TorManager.listeners.add((kotlin.jvm.functions.Function0<Object>) () -> notified[0]++);
        TorManager.start(app);
        assertEquals(TorState.STARTING, TorManager.status);
        shadowOf(Looper.getMainLooper()).idle();

        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        broadcasts.sendBroadcastSync(status("ON"));
        TestSupport.idleUntil(TorManager::isReady);
        assertTrue("ON reads the SOCKS port of the bound service", TorManager.socksPort > 0);
        assertTrue(notified[0] > 0);

        broadcasts.sendBroadcastSync(new Intent("org.torproject.android.intent.action.ERROR"));
        assertEquals(TorState.ERROR, TorManager.status);
        broadcasts.sendBroadcastSync(status("OFF"));
        assertEquals("OFF does not hide an error", TorState.ERROR, TorManager.status);

        TorManager.stop();
        assertEquals(TorState.OFF, TorManager.status);
        broadcasts.sendBroadcastSync(status("STARTING"));
        assertEquals("the receiver is gone after stop", TorState.OFF, TorManager.status);
    }

    private static Intent status(String value) {
        return new Intent("org.torproject.android.intent.action.STATUS")
                .putExtra("org.torproject.android.intent.extra.STATUS", value);
    }
}
