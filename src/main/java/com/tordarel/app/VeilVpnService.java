/*
 * Runs the VPN as a foreground service. A start command copies the shared node queue and hands it
 * to a background thread. That thread builds a tun interface, starts a TunPump on it, and probes
 * the node until the tunnel answers. If the probe fails, it drops the tun and tries the next node
 * in the queue. Once connected, a watchdog re-probes the node every ten seconds and rebuilds the
 * candidate list when a probe fails. VpnController receives every state change, and the `working`
 * flag keeps connect attempts from overlapping.
 */
package com.tordarel.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import com.tordarel.app.proto.Client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class VeilVpnService extends VpnService {
    public static final String ACTION_CONNECT = "com.tordarel.CONNECT";
    public static final String ACTION_DISCONNECT = "com.tordarel.DISCONNECT";
    /**
     * onStartCommand reads this as the nodes to try in order and copies it before use. The
     * watchdog replaces it with a rebuilt candidate list when it reconnects.
     */
    public static volatile List<Node> QUEUE;

    private static final int NOTIF_ID = 42;
    private static final String CHANNEL_ID = "veil";
    /**
     * True while an attempt to connect is under way. compareAndSet here and in the watchdog lets
     * only one attempt start. The flag is cleared on success, on failure and in stopAll.
     */
    private final AtomicBoolean working = new AtomicBoolean(false);
    private TunPump pump;
    private Thread pumpThread;
    private Thread watchdog;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // The system passes a null intent when it restarts the service, and that case is
            // treated as a connect request.
            String action = intent == null ? ACTION_CONNECT : intent.getAction();
            if (ACTION_DISCONNECT.equals(action)) { stopAll("user"); return START_NOT_STICKY; }
            if (working.compareAndSet(false, true)) {
                // The service must go foreground before doing any work. If that call throws, the
                // service stops with "service blocked".
                try { startForeground(NOTIF_ID, buildNotification("Connecting…")); }
                catch (Throwable t) { working.set(false); stopAll("service blocked"); return START_NOT_STICKY; }
                List<Node> queue = QUEUE;
                if (queue == null || queue.isEmpty()) { working.set(false); stopAll("no servers"); return START_NOT_STICKY; }
                // The copy lets later remove(0) calls consume nodes without changing QUEUE. The
                // work runs on its own thread because establishing the tun and dialing both block.
                new Thread(() -> runQueue(new ArrayList<>(queue)), "veil-core").start();
            }
        } catch (Throwable t) { stopAll(firstMessage(t)); }
        return START_NOT_STICKY;
    }


    private void runQueue(List<Node> q) {
        try { establishAndRun(q.remove(0), q); }
        catch (Throwable t) { working.set(false); stopAll(firstMessage(t)); }
    }

    private void establishAndRun(Node node, List<Node> others) throws Exception {
        VpnController.get().setCurrentNode(node);
        VpnController.get().setState(VpnController.CONNECTING);
        updateNotification("Connecting · " + node.name());

        Builder b = new Builder()
                .setMtu(8500)
                .addAddress("10.11.0.1", 24)
                .addDnsServer("10.11.0.1")
                .addRoute("0.0.0.0", 0)
                .setSession("Tordarel");
        // Leaving this app out of the VPN lets the service's own dials to the node use the real
        // network instead of looping back into the tun.
        try { b.addDisallowedApplication(getPackageName()); } catch (Throwable ignored) {}
        if (Build.VERSION.SDK_INT >= 29) { b.setMetered(false); try { b.setUnderlyingNetworks(null); } catch (Throwable ignored) {} }
        ParcelFileDescriptor pfd = null; try { pfd = b.establish(); } catch (Throwable ignored) {}
        if (pfd == null) throw new IOException("tun establish failed");

        pump = new TunPump(this, pfd);
        pumpThread = new Thread(pump, "tun-pump");
        pumpThread.start();

        // The first dial that returns counts as connected, and its streams are closed at once.
        // Failed dials are retried every 400 ms until the 8 s deadline, which allows about 20
        // tries. The loop also ends once this attempt is stopped: stopAll publishes DISCONNECTED,
        // and a newer attempt replaces currentNode. lastErr stays "timeout" if no dial throws.
        boolean connected = false; String lastErr = "timeout";
        long deadline = System.currentTimeMillis() + 8000L;
        while (System.currentTimeMillis() < deadline && !stopped(node)) {
            try {
                Node cur = VpnController.get().currentNode();
                Client.Channel ch = VpnController.clientFor(cur).dial(cur, "1.1.1.1", 53);
                try { ch.in.close(); } catch (Throwable ignored) {}
                try { ch.out.close(); } catch (Throwable ignored) {}
                connected = true; break;
            } catch (Throwable t) { lastErr = firstMessage(t); Thread.sleep(400); }
        }
        // A stopped attempt ends here: stopAll has already released its tun and published the
        // state.
        if (stopped(node)) return;

        if (connected) {
            working.set(false);
            VpnController.get().setState(VpnController.CONNECTED);
            updateNotification("Connected · Protected");
            startWatchdog();
        } else {
            // This tun is dropped before the next node is tried. Each recursive call removes one
            // node from others, so a queue of six gives at most six nested attempts; `working`
            // stays set until the last one ends.
            teardownTun();
            if (!others.isEmpty()) {
                VpnController.get().setState(VpnController.RECONNECTING);
                establishAndRun(others.remove(0), others);
            } else stopAll(lastErr);
        }
    }

    private static boolean stopped(Node node) {
        return VpnController.get().currentNode() != node
                || VpnController.get().state().equals(VpnController.DISCONNECTED);
    }

    private void startWatchdog() {
        stopWatchdog();
        watchdog = new Thread(() -> {
            // Probes run every 10 s for as long as the state stays CONNECTED. An interrupt from
            // stopWatchdog ends the sleep and the thread.
            while (VpnController.get().state().equals(VpnController.CONNECTED)) {
                try { Thread.sleep(10_000); } catch (Throwable t) { return; }
                try {
                    Node cur = VpnController.get().currentNode();
                    if (cur == null) continue;
                    Client.Channel ch = VpnController.clientFor(cur).dial(cur, "1.1.1.1", 53);
                    try { ch.in.close(); } catch (Throwable ignored) {}
                    try { ch.out.close(); } catch (Throwable ignored) {}
                } catch (Throwable t) {
                    // The first failed probe ends this watchdog. A reconnect starts only if no
                    // other attempt holds `working`. The rebuilt list begins with the node that
                    // just failed, and a copy of it is stored in QUEUE.
                    if (working.compareAndSet(false, true)) {
                        VpnController.get().setState(VpnController.RECONNECTING);
                        teardownTun();
                        stopWatchdog();
                        List<Node> rest = VpnController.get().buildCandidates(VpnController.get().currentNode());
                        QUEUE = new ArrayList<>(rest);
                        if (!rest.isEmpty()) {
                            new Thread(() -> {
                                try { establishAndRun(rest.remove(0), rest); }
                                catch (Throwable e) { working.set(false); stopAll(firstMessage(e)); }
                            }, "veil-reconnect").start();
                        } else { working.set(false); stopAll("reconnect failed"); }
                    }
                    return;
                }
            }
        }, "veil-watchdog");
        watchdog.setDaemon(true); watchdog.start();
    }

    private void stopWatchdog() {
        if (watchdog != null) { watchdog.interrupt(); watchdog = null; }
    }

    /**
     * Releases only the watchdog and the pump. Foreground status, the service itself and the
     * published state are handled by stopAll.
     */
    private void teardownTun() {
        stopWatchdog();
        if (pump != null) { pump.stop(); pump = null; }
    }

    /**
     * Steps run in order: the tun is released first, then the foreground notice and the service
     * are stopped. DISCONNECTED is published last, with the reason as its error.
     */
    private void stopAll(String reason) {
        teardownTun();
        working.set(false);
        try { stopForeground(true); } catch (Throwable ignored) {}
        try { stopSelf(); } catch (Throwable ignored) {}
        VpnController.get().setState(VpnController.DISCONNECTED, reason);
    }

    @Override public void onRevoke() { stopAll("revoked"); }
    /**
     * On destroy, the tun is released but no state change is published.
     */
    @Override public void onDestroy() { teardownTun(); }

    private Notification buildNotification(String text) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is created once on API 26 and later; after that the lookup finds it and
        // skips creation.
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Tordarel", NotificationManager.IMPORTANCE_LOW));
        }
        Notification.Builder nb = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        Intent open = new Intent(this, MainActivity.class);
        // FLAG_IMMUTABLE is only passed on API 23 and later.
        PendingIntent pi = PendingIntent.getActivity(this, 0, open, Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        nb.setSmallIcon(getApplicationInfo().icon).setContentTitle("Tordarel").setContentText(text).setOngoing(true).setContentIntent(pi);
        return nb.build();
    }

    private void updateNotification(String text) {
        try { ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIF_ID, buildNotification(text)); }
        catch (Throwable ignored) {}
    }

    /**
     * A missing or empty message gives the class simple name, so `new IOException()` yields
     * "IOException". A 120-character message is cut to its first 80 characters.
     */
    private static String firstMessage(Throwable t) {
        String m = t.getMessage();
        if (m == null || m.isEmpty()) return t.getClass().getSimpleName();
        return m.length() > 80 ? m.substring(0, 80) : m;
    }
}
