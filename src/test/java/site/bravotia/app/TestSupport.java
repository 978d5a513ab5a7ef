package site.bravotia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.torproject.jni.TorService;

import app.core.AppPreferencesState;
import app.core.TorManager;
import app.core.TorState;

/** Shared steps of the tests: a clean static state, the Tor stand-in's binder, a SOCKS relay. */
public final class TestSupport {

    private TestSupport() {
    }

    /** The app's statics outlive one test in Robolectric's sandbox: start each test from scratch. */
    public static void reset() {
        TorManager.stop();
        TorManager.bound = false;
        TorManager.status = TorState.OFF;
        TorManager.socksPort = -1;
        TorManager.listeners.clear();
        AppPreferencesState.locked = false;
        AppPreferencesState.startedActivities = 0;
        AppPreferencesState.backgroundSince = 0;
        LiveService.running = false;
    }

    /** Lets bindService reach the Tor stand-in, as Android would create and bind it. */
    public static TorService bindTorStandIn() {
        Application app = RuntimeEnvironment.getApplication();
        TorService service = Robolectric.buildService(TorService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TorService.class), service.onBind(new Intent(app, TorService.class)));
        return service;
    }

    /** Runs the main looper until the condition holds, letting worker threads post back meanwhile. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A SOCKS5 proxy on loopback that sends every CONNECT to the given local port, so that the
     * app's own host names reach a test server in Tor mode.
     */
    public static int socksRelayTo(int targetPort) throws Exception {
        ServerSocket server = new ServerSocket(0);
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket client = server.accept();
                    InputStream in = client.getInputStream();
                    OutputStream out = client.getOutputStream();
                    in.read();
                    in.readNBytes(in.read());
                    out.write(new byte[]{5, 0});
                    byte[] head = in.readNBytes(4);
                    int addressLength = head[3] == 1 ? 4 : head[3] == 4 ? 16 : in.read();
                    in.readNBytes(addressLength + 2);
                    out.write(new byte[]{5, 0, 0, 1, 127, 0, 0, 1, 0, 0});
                    Socket target = new Socket("127.0.0.1", targetPort);
                    pipe(target.getInputStream(), out);
                    pipe(in, target.getOutputStream());
                } catch (Exception e) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        return server.getLocalPort();
    }

    private static void pipe(InputStream in, OutputStream out) {
        Thread thread = new Thread(() -> {
            try {
                in.transferTo(out);
                out.close();
            } catch (Exception ignored) {
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /** Tor mode with Tor ready, its SOCKS port relaying to a test server. */
    public static void torModeTo(int serverPort) throws Exception {
        AppPreferencesState.prefs.edit().putString("mode", "tor").commit();
        TorManager.socksPort = socksRelayTo(serverPort);
        TorManager.status = TorState.ON;
    }
}
