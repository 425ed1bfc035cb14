/*
 * Holds a single process-wide record of the VPN state, the current node and the last error. Every
 * setter pushes a JSON snapshot to the registered listener. It also picks a protocol client for a
 * node from its proto string and dials through the current node for flows and DNS. buildCandidates
 * orders the nodes the service falls back to when a connection fails.
 */
package com.tordarel.app;

import com.tordarel.app.proto.Client;
import com.tordarel.app.proto.SsAead;
import com.tordarel.app.proto.Trojan;
import com.tordarel.app.proto.Vless;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Shared connection state used by VeilVpnService. */
public final class VpnController {

    public interface Listener { void onStatus(JSONObject obj); }

    public static final String CONNECTING = "connecting";
    public static final String CONNECTED = "connected";
    public static final String RECONNECTING = "reconnecting";
    public static final String DISCONNECTED = "disconnected";

    private static final VpnController INSTANCE = new VpnController();
    public static VpnController get() { return INSTANCE; }

    private volatile Listener listener;
    public void setListener(Listener l) { this.listener = l; }

    /**
     * These are volatile because the service's connect, watchdog and reconnect threads write them
     * while other threads read them.
     */
    private volatile String state = DISCONNECTED;
    private volatile Node current;
    private volatile String error;

    public String state() { return state; }
    public Node currentNode() { return current; }
    public String lastError() { return error; }

    public void setState(String s) { state = s; push(); }
    public void setState(String s, String err) { error = err; state = s; push(); }
    public void setCurrentNode(Node n) { current = n; push(); }

    public void push() {
        // Reading the listener into a local means a concurrent setListener(null) can't slip in
        // between the null check and the call.
        Listener l = listener;
        if (l == null) return;
        JSONObject o = new JSONObject();
        try {
            o.put("state", state);
            // A stale error is left out while connected but kept for the other states.
            if (error != null && !state.equals(CONNECTED)) o.put("error", error);
            if (current != null) {
                JSONObject s = new JSONObject();
                s.put("id", current.id);
                // A node without a cc is reported as "XX".
                s.put("cc", current.cc == null ? "XX" : current.cc);
                s.put("name", current.name());
                o.put("server", s);
            }
        } catch (Throwable ignored) {}
        try { l.onStatus(o); } catch (Throwable ignored) {}
    }

    /** Dials the current node for a TCP flow. */
    public ClientPair dial(TcpFlow.Dst d) throws Exception {
        Node n = current;
        if (n == null) throw new IllegalStateException("no node");
        Client.Channel ch = clientFor(n).dial(n, d.host, d.port);
        return new ClientPair(ch.in, ch.out);
    }

    /** Dials 1.1.1.1:53 through the current node; the argument is not used. */
    public ClientPair dialDns(String host) throws Exception {
        Node n = current;
        if (n == null) throw new IllegalStateException("no node");
        Client.Channel ch = clientFor(n).dial(n, "1.1.1.1", 53);
        return new ClientPair(ch.in, ch.out);
    }

    /**
     * A fresh client is built on every call. An unknown proto string throws before any dial is
     * made.
     */
    public static Client clientFor(Node n) throws Exception {
        switch (n.proto) {
            case "trojan": return new Trojan(n);
            case "vless": return new Vless(n);
            case "ss": return new SsAead(n);
            default: throw new Exception("unsupported proto: " + n.proto);
        }
    }

    /** Ordered failover queue: the chosen node + same-cc spares + verified, fastest nodes. Max 6. */
    public List<Node> buildCandidates(Node chosen) {
        List<Node> q = new ArrayList<>();
        // The chosen node, when given, always comes first.
        if (chosen != null) q.add(chosen);
        List<Node> nodes;
        synchronized (VpnData.NODES) { nodes = new ArrayList<>(VpnData.NODES); }
        // same-cc spares first, up to 4 entries in total
        if (current != null && chosen != null) {
            for (Node n : nodes) {
                if (n.cc != null && n.cc.equals(chosen.cc) && !n.id.equals(chosen.id) && q.size() < 4) {
                    q.add(n);
                }
            }
        }
        // Verified nodes sort first, then by ascending ping, with a missing ping counted as 9999.
        // For example, A (verified, 300), B (unverified, 50) and C (verified, no ping) sort as A,
        // C, B.
        nodes.sort((a, b) -> {
            Boolean va = VpnData.VERIFIED.get(a.id);
            Boolean vb = VpnData.VERIFIED.get(b.id);
            boolean na = !Boolean.TRUE.equals(va);
            boolean nb = !Boolean.TRUE.equals(vb);
            if (na != nb) return Boolean.compare(na, nb);
            long pa = a.ping == null ? 9999 : a.ping;
            long pb = b.ping == null ? 9999 : b.ping;
            return Long.compare(pa, pb);
        });
        // Nodes whose id is already in q are skipped. Filling stops once q holds six, so chosen
        // plus three spares leaves room for two more.
        for (Node n : nodes) {
            boolean dup = false;
            for (Node s : q) if (s.id.equals(n.id)) { dup = true; break; }
            if (!dup) { q.add(n); if (q.size() >= 6) break; }
        }
        return q;
    }

    /**
     * Holds the two streams of a dialed channel for callers outside the protocol package.
     */
    public static class ClientPair {
        public final java.io.InputStream in;
        public final java.io.OutputStream out;
        public ClientPair(java.io.InputStream in, java.io.OutputStream out) { this.in = in; this.out = out; }
    }

    public volatile boolean killSwitch = true;
    public volatile boolean autoConnect = true;
    public volatile boolean adblock = false;
}
