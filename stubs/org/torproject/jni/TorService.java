/*
 * Stand-in for tor-android's TorService: tor-android is not served on Maven Central, so this small
 * Android Service offers only what the app calls (getTorrc, LocalBinder, getSocksPort, getInfo and
 * the STATUS broadcasts) and runs a plain SOCKS5 proxy on 127.0.0.1 that connects directly.
 * There is no onion routing: traffic is not anonymised and .onion names do not resolve.
 */
package org.torproject.jni;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TorService extends Service {
    public static final String ACTION_STATUS = "org.torproject.android.intent.action.STATUS";
    public static final String ACTION_ERROR = "org.torproject.android.intent.action.ERROR";
    public static final String EXTRA_STATUS = "org.torproject.android.intent.extra.STATUS";
    public static final String STATUS_OFF = "OFF";
    public static final String STATUS_ON = "ON";
    public static final String STATUS_STARTING = "STARTING";

    private final IBinder binder = new LocalBinder();
    private volatile Socks5Proxy proxy;

    /** Binder handed to clients of bindService; gives them the running service. */
    public class LocalBinder extends Binder {
        public TorService getService() {
            return TorService.this;
        }
    }

    /** The torrc file in the app's files dir (written by the app, not read by this stand-in). */
    public static File getTorrc(Context context) {
        return new File(context.getFilesDir(), "torrc");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startProxy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        startProxy();
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        startProxy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        stopProxy();
        return true;
    }

    @Override
    public void onDestroy() {
        stopProxy();
        super.onDestroy();
    }

    /** Loopback port of the SOCKS5 proxy, or -1 while it is not listening. */
    public int getSocksPort() {
        Socks5Proxy current = proxy;
        return current != null ? current.port() : -1;
    }

    /** Answers "status/bootstrap-phase" only; any other key gives null. */
    public String getInfo(String key) {
        // Any key other than the bootstrap phase gives null in this stub, unlike tor-android,
        // whose getInfo passes the key to tor's control connection.
        if (!"status/bootstrap-phase".equals(key)) {
            return null;
        }
        // Progress is a fixed 100 as soon as the local proxy listens, because no circuits are
        // built; the real service reports tor's own bootstrap progress.
        return getSocksPort() > 0
                ? "NOTICE BOOTSTRAP PROGRESS=100 TAG=done SUMMARY=\"Done\""
                : "NOTICE BOOTSTRAP PROGRESS=0 TAG=starting SUMMARY=\"Starting\"";
    }

    private synchronized void startProxy() {
        if (proxy != null) {
            return;
        }
        sendStatus(STATUS_STARTING);
        try {
            proxy = Socks5Proxy.start();
        } catch (IOException e) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                    new Intent(ACTION_ERROR).putExtra(Intent.EXTRA_TEXT, "SOCKS proxy: " + e));
            return;
        }
        sendStatus(STATUS_ON);
    }

    private synchronized void stopProxy() {
        Socks5Proxy current = proxy;
        if (current == null) {
            return;
        }
        proxy = null;
        current.close();
        sendStatus(STATUS_OFF);
    }

    private void sendStatus(String status) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(ACTION_STATUS).putExtra(EXTRA_STATUS, status));
    }

    /** Minimal SOCKS5 server (no authentication, CONNECT only); needs no Android classes. */
    static final class Socks5Proxy implements Closeable {
        private static final int TIMEOUT_MS = 30_000;
        private final ServerSocket server;
        private final Set<Socket> open = ConcurrentHashMap.newKeySet();

        private Socks5Proxy(ServerSocket server) {
            this.server = server;
        }

        static Socks5Proxy start() throws IOException {
            Socks5Proxy proxy = new Socks5Proxy(new ServerSocket(0, 50, InetAddress.getLoopbackAddress()));
            daemon("socks-accept", proxy::acceptLoop).start();
            return proxy;
        }

        int port() {
            return server.isClosed() ? -1 : server.getLocalPort();
        }

        @Override
        public void close() {
            try {
                server.close();
            } catch (IOException ignored) {
            }
            for (Socket socket : open) {
                closeQuietly(socket);
            }
        }

        private void acceptLoop() {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    open.add(client);
                    if (server.isClosed()) {
                        closeQuietly(client);
                    } else {
                        daemon("socks-client", () -> serve(client)).start();
                    }
                } catch (IOException e) {
                    if (!server.isClosed()) {
                        try {
                            Thread.sleep(50); // e.g. out of file descriptors: back off, then go on
                        } catch (InterruptedException interrupted) {
                            return;
                        }
                    }
                }
            }
        }

        private void serve(Socket client) {
            Socket target = null;
            try {
                client.setSoTimeout(TIMEOUT_MS);
                DataInputStream in = new DataInputStream(client.getInputStream()); // unbuffered on purpose
                OutputStream out = client.getOutputStream();
                if (in.readUnsignedByte() != 5) {
                    return;
                }
                byte[] methods = new byte[in.readUnsignedByte()];
                in.readFully(methods);
                boolean noAuth = false;
                for (byte method : methods) {
                    noAuth |= method == 0;
                }
                out.write(new byte[] {5, (byte) (noAuth ? 0x00 : 0xFF)});
                if (!noAuth) {
                    return;
                }
                byte[] head = new byte[4]; // VER CMD RSV ATYP
                in.readFully(head);
                if (head[0] != 5) {
                    return;
                }
                byte[] address = null;
                String host = null;
                if (head[3] == 1 || head[3] == 4) {
                    address = new byte[head[3] == 1 ? 4 : 16];
                    in.readFully(address);
                } else if (head[3] == 3) {
                    byte[] name = new byte[in.readUnsignedByte()];
                    in.readFully(name);
                    host = new String(name, StandardCharsets.US_ASCII);
                } else {
                    reply(out, 8, null); // address type not supported
                    return;
                }
                int port = in.readUnsignedShort();
                if (head[1] != 1) {
                    reply(out, 7, null); // command not supported
                    return;
                }
                try {
                    if (host != null && host.isEmpty()) {
                        throw new UnknownHostException("empty host name");
                    }
                    InetAddress destination = host != null ? InetAddress.getByName(host) : InetAddress.getByAddress(address);
                    target = new Socket();
                    open.add(target);
                    target.connect(new InetSocketAddress(destination, port), TIMEOUT_MS);
                } catch (UnknownHostException | NoRouteToHostException | SocketTimeoutException e) {
                    reply(out, 4, null); // host unreachable
                    return;
                } catch (ConnectException e) {
                    reply(out, 5, null); // connection refused
                    return;
                } catch (IOException e) {
                    reply(out, 1, null); // general failure
                    return;
                }
                reply(out, 0, target);
                client.setSoTimeout(0);
                Socket upstream = target;
                daemon("socks-relay", () -> pump(upstream, client)).start();
                pump(client, upstream);
            } catch (IOException ignored) {
            } finally {
                closeQuietly(client);
                closeQuietly(target);
            }
        }

        /** Copies bytes from one socket to the other; when either side ends, closes both. */
        private void pump(Socket from, Socket to) {
            byte[] buffer = new byte[16 * 1024];
            try {
                InputStream in = from.getInputStream();
                OutputStream out = to.getOutputStream();
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException ignored) {
            } finally {
                closeQuietly(from);
                closeQuietly(to);
            }
        }

        private static void reply(OutputStream out, int code, Socket bound) throws IOException {
            byte[] address = bound != null ? bound.getLocalAddress().getAddress() : new byte[4];
            int port = bound != null ? bound.getLocalPort() : 0;
            ByteBuffer message = ByteBuffer.allocate(6 + address.length);
            message.put((byte) 5).put((byte) code).put((byte) 0).put((byte) (address.length == 16 ? 4 : 1));
            message.put(address).putShort((short) port);
            out.write(message.array());
        }

        private void closeQuietly(Socket socket) {
            if (socket != null) {
                open.remove(socket);
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }

        private static Thread daemon(String name, Runnable body) {
            Thread thread = new Thread(body, name);
            thread.setDaemon(true);
            return thread;
        }
    }
}
