/*
 * Discovers proxy server entries, keeps them in memory and measures which ones work, reporting
 * every change to a registered Sink as a JSON array. NODES is filled first from a bundled asset
 * and then replaced by fetchServers, which downloads the subscription sources in parallel and
 * merges them without duplicates. pingBatch records TCP connect times in PINGS, and
 * startVerifyAsync records in VERIFIED whether a real HTTP request through each proxy succeeds.
 * snapshot joins these three shared structures into one view per node, and push sends that view to
 * the sink after each change.
 */
package com.tordarel.app;

import android.content.Context;

import com.tordarel.app.proto.Client;
import com.tordarel.app.proto.SsAead;
import com.tordarel.app.proto.Trojan;
import com.tordarel.app.proto.Vless;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * کشف، نگهداری و اعتبارسنجی کانفیگ‌های پروکسی. گره‌ها فقط داخل حافظه می‌مانند
 * و به رابط ارسال می‌شوند (هیچ‌چیز روی دیسک نمی‌رود).
 */
public final class VpnData {

    public interface Sink { void onServers(JSONArray arr); }
    /**
     * Volatile so that a sink set from one thread is seen by the fetch, ping and verify threads
     * that call push.
     */
    private static volatile Sink sink;
    public static void setSink(Sink s) { sink = s; }

    /**
     * Not a thread-safe list, so every read and write of it synchronizes on NODES itself. PINGS
     * and VERIFIED are concurrent maps, so they are used without that lock.
     */
    public static final List<Node> NODES = new ArrayList<>();
    public static final Map<String, Long> PINGS = new ConcurrentHashMap<>();
    public static final Map<String, Boolean> VERIFIED = new ConcurrentHashMap<>();

    /**
     * Guards startVerifyAsync so that only one verify batch runs at a time. It is cleared in that
     * batch's finally block.
     */
    private static volatile boolean verifying = false;
    private static volatile String customSource = null;
    private static final java.util.concurrent.ExecutorService POOL =
            java.util.concurrent.Executors.newFixedThreadPool(6);

    public static void setCustomSource(String u) {
        // Blank or whitespace-only input clears the custom source rather than storing an empty
        // URL.
        customSource = (u == null || u.trim().isEmpty()) ? null : u.trim();
    }

    /** منابع اشتراک: بازتاب‌ها و نسخه‌های اصل گیتهاب. */
    private static final String[] SOURCES = {
            "https://subscription.example/sub.txt",
            "https://ghproxy.net/https://raw.githubusercontent.com/exampleuser1/v2ray-configs/main/All_Configs_Sub.txt",
            "https://gh-proxy.com/https://raw.githubusercontent.com/exampleuser1/v2ray-configs/main/All_Configs_Sub.txt",
            "https://cdn.jsdelivr.net/gh/exampleuser1/v2ray-configs@main/All_Configs_Sub.txt",
            "https://cdn.jsdelivr.net/gh/exampleuser2/V2RayAggregator@master/sub/sub_merge.txt",
            "https://ghproxy.net/https://raw.githubusercontent.com/exampleuser3/V2ray-Configs/main/All_Configs_Sub.txt",
            "https://raw.githubusercontent.com/exampleuser1/v2ray-configs/main/All_Configs_Sub.txt",
            "https://raw.githubusercontent.com/exampleuser2/V2RayAggregator/master/sub/sub_merge.txt",
    };

    /** اگر فهرست خالی باشد، گره‌ها را از فایل seed.txt داخل assets بارگذاری می‌کند. */
    public static void loadSeed(Context ctx) {
        synchronized (NODES) {
            // Only fills an empty list, so a seed load never overwrites fetched nodes.
            if (!NODES.isEmpty()) return;
            try {
                InputStream in = ctx.getAssets().open("seed.txt");
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] b = new byte[16384]; int n;
                while ((n = in.read(b)) > 0) bo.write(b, 0, n);
                in.close();
                for (String line : new String(bo.toByteArray(), "UTF-8").split("\n")) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("vmess://")) continue;
                    Node nd = Node.parse(line);
                    if (nd != null) NODES.add(nd);
                }
            } catch (Throwable ignored) {}
        }
        // Called outside the synchronized block, so the sink's callback does not run while the
        // NODES lock is held.
        push();
    }

    private static JSONArray snapshot() {
        JSONArray arr = new JSONArray();
        synchronized (NODES) {
            for (Node n : NODES) {
                JSONObject o = n.toJson();
                Long p = PINGS.get(n.id);
                // A node only gets "ping" or "ok" keys once it has a result. A node that has never
                // been pinged or verified has neither key.
                if (p != null) { try { o.put("ping", p); } catch (Throwable ig) {} }
                Boolean ok = VERIFIED.get(n.id);
                if (ok != null) { try { o.put("ok", ok); } catch (Throwable ig) {} }
                arr.put(o);
            }
        }
        return arr;
    }

    public static void push() {
        // Reads the volatile field once, so a concurrent setSink(null) cannot turn into a null
        // call between the check and the use.
        Sink s = sink;
        if (s != null) { try { s.onServers(snapshot()); } catch (Throwable ig) {} }
    }

    /** کشف کانفیگ‌ها. منابع در رشته‌های جداگانه گرفته می‌شوند و نتیجه‌ها
     *  (بدون تکرار بر اساس میزبان، پورت و پروتکل) در فهرست گره‌ها جایگزین می‌شوند. */
    public static JSONArray fetchServers(Context ctx) {
        loadSeed(ctx);
        // Keys are "host:port:proto". A later line with the same key replaces the stored line but
        // keeps its first insertion position, so order follows when each server was first seen.
        final java.util.Map<String, String> merged = new java.util.LinkedHashMap<String, String>();
        final java.util.List<String> urls = new java.util.ArrayList<String>();
        // The custom source, if set, is started before the built-in SOURCES.
        if (customSource != null) urls.add(customSource);
        for (String s : SOURCES) urls.add(s);

        final java.util.List<Thread> threads = new java.util.ArrayList<Thread>();
        final java.util.List<Thread> all = new java.util.ArrayList<Thread>();
        for (final String u : urls) {
            Thread t = new Thread(new Runnable() { public void run() {
                // Each body is capped at about 2,000,000 bytes, and connect and read each time out
                // after 12 s. A failed or non-200 source returns null and simply adds nothing.
                String body = httpGet(u, 12000, 2000000);
                if (body == null) return;
                String decoded = decodeSub(body);
                String[] lines = decoded.split("\n");
                for (String line : lines) {
                    line = line.trim();
                    if (line.length() < 8 || line.startsWith("vmess://")) continue;
                    Node n = Node.parse(line);
                    if (n != null) {
                        synchronized (merged) {
                            merged.put(n.host + ":" + n.port + ":" + n.proto, line);
                        }
                    }
                }
            }});
            t.start();
            threads.add(t); all.add(t);
            // پس از هر ۳ رشته، کوتاه منتظر آن‌ها بمان (محدود کردن بار شبکه).
            if (threads.size() >= 3) {
                for (Thread x : threads) { try { x.join(1500); } catch (Throwable ig) {} }
                threads.clear();
            }
        }
        // Every source then gets the long 25 s wait, so a slow one that outlived its batch's short
        // wait still adds its servers. A source still running after that is copied out under the
        // map's lock, and whatever it adds later is left out.
        for (Thread x : all) { try { x.join(25000); } catch (Throwable ig) {} }
        final java.util.List<String> mergedLines;
        synchronized (merged) { mergedLines = new java.util.ArrayList<String>(merged.values()); }

        synchronized (NODES) {
            // The list is replaced, not appended to. Lines are parsed again from the stored
            // strings, and the list stops at 600 nodes in merge order.
            NODES.clear();
            for (String line : mergedLines) {
                Node n = Node.parse(line);
                if (n != null && NODES.size() < 600) NODES.add(n);
            }
            // اگر هیچ‌کدام جواب نداد، به seed تکیه کن.
            if (NODES.isEmpty()) loadSeed(ctx);
        }
        push();
        return snapshot();
    }

    private static String decodeSub(String body) {
        String b = body.trim();
        // A body that already contains "://" is treated as plain text. Otherwise it is
        // base64-decoded, and if the decoded text still has no "://", the trimmed original is
        // returned.
        if (b.contains("://")) return b;
        String dec = new String(U.b64decode(b));
        return dec.contains("://") ? dec : b;
    }

    /** گرفتن گرهٔ کامل با id. */
    public static Node fullById(String id) {
        synchronized (NODES) {
            // A linear scan by id. id must be non-null, or equals throws.
            for (Node n : NODES) if (id.equals(n.id)) return n;
        }
        return null;
    }

    /** پینگ دسته‌ای از روی id ها. */
    public static JSONObject pingBatch(JSONArray ids) {
        JSONObject out = new JSONObject();
        java.util.List<Node> work = new java.util.ArrayList<Node>();
        synchronized (NODES) {
            for (int i = 0; i < ids.length(); i++) {
                String id = ids.optString(i, null);
                if (id == null) continue;
                Node n = fullById(id);
                // Ids that already have a ping are skipped, so each node is measured at most once
                // until PINGS is cleared. Ids that are missing or unknown are ignored.
                if (n != null && !PINGS.containsKey(id)) work.add(n);
            }
        }
        java.util.concurrent.ExecutorService pool =
                java.util.concurrent.Executors.newFixedThreadPool(Math.min(24,
                        Math.max(1, work.size())));
        final java.util.Map<String, Long> got = new ConcurrentHashMap<String, Long>();
        for (final Node n : work) {
            pool.execute(new Runnable() { public void run() {
                long p = tcpPing(n.host, n.port);
                // Failures (-1) are not recorded, so a failed node is tried again on a later call.
                if (p > 0) { PINGS.put(n.id, p); got.put(n.id, p); }
            }});
        }
        pool.shutdown();
        // Waits at most 4 s in total. Pings still pending are then interrupted and left out of the
        // result, though one that finishes later may still land in PINGS.
        try { pool.awaitTermination(4, java.util.concurrent.TimeUnit.SECONDS); } catch (Throwable ig) {}
        pool.shutdownNow();
        for (String id : got.keySet()) {
            Long p = got.get(id);
            if (p != null) { try { out.put(id, p); } catch (Throwable ig) {} }
        }
        return out;
    }

    /** زمان اتصال TCP بر حسب میلی‌ثانیه؛ در صورت خطا ‎-1. */
    public static long tcpPing(String host, int port) {
        long t0 = System.currentTimeMillis();
        try {
            java.net.Socket s = new java.net.Socket();
            // Measures only the TCP handshake, with a 3.5 s timeout, including any DNS lookup that
            // InetSocketAddress performs.
            s.connect(new java.net.InetSocketAddress(host, port), 3500);
            s.close();
            // At least 1: callers take only positive values as answers, and a connect under a
            // millisecond is one.
            return Math.max(1, System.currentTimeMillis() - t0);
        } catch (Throwable e) { return -1; }
    }

    /** اعتبارسنجی واقعی: درخواست HTTP GET به generate_204 از طریق خود پروکسی. */
    public static boolean verifyNode(Node n) {
        try {
            Client c;
            switch (n.proto) {
                case "vless": c = new Vless(n); break;
                case "trojan": c = new Trojan(n); break;
                case "ss": c = new SsAead(n); break;
                // Only vless, trojan and ss have clients. Any other protocol counts as failed
                // without any network access.
                default: return false;
            }
            Client.Channel ch = c.dial(n, "cp.cloudflare.com", 80);
            String req = "GET /generate_204 HTTP/1.1\r\nHost: cp.cloudflare.com\r\n" +
                         "User-Agent: Mozilla/5.0\r\nConnection: close\r\n\r\n";
            ch.out.write(req.getBytes("UTF-8")); ch.out.flush();
            byte[] buf = new byte[256]; int got = 0;
            long dl = System.currentTimeMillis() + 8000;
            // 12 bytes is enough for a status line such as "HTTP/1.1 204". Reading stops at that
            // length, at end of stream, on an error, or after 8 s, whichever comes first.
            while (got < 12 && System.currentTimeMillis() < dl) {
                try {
                    int k = ch.in.read(buf, got, buf.length - got);
                    if (k > 0) got += k; else break;
                } catch (Throwable ig) { break; }
            }
            try { ch.in.close(); } catch (Throwable ig) {}
            try { ch.out.close(); } catch (Throwable ig) {}
            String head = new String(buf, 0, got, "UTF-8");
            if (head.startsWith("HTTP/1")) {
                // Success and redirect codes both count as a working proxy, because any of them
                // shows the request went through it.
                return head.contains(" 204") || head.contains(" 200") ||
                       head.contains(" 301") || head.contains(" 302");
            }
            return false;
        } catch (Throwable e) { return false; }
    }

    /** تایید پسزمینه. خروجی فقط از طریق push. */
    public static void startVerifyAsync(final int target) {
        if (verifying) return;
        verifying = true;
        new Thread(new Runnable() { public void run() {
            try {
                java.util.List<Node> sorted;
                synchronized (NODES) { sorted = new java.util.ArrayList<Node>(NODES); }
                sorted.sort(new java.util.Comparator<Node>() {
                    public int compare(Node a, Node b) {
                        Long pa = PINGS.get(a.id), pb = PINGS.get(b.id);
                        // Nodes without a ping sort as 8888 ms, so measured nodes are verified
                        // first, fastest first.
                        long va = pa == null ? 8888L : pa, vb = pb == null ? 8888L : pb;
                        return Long.compare(va, vb);
                    }
                });
                final java.util.List<Thread> fin = new java.util.ArrayList<Thread>();
                int done = 0;
                for (final Node n : sorted) {
                    if (done >= target) break;
                    // Already verified nodes are skipped and do not count toward target. Only new
                    // checks are counted.
                    if (VERIFIED.containsKey(n.id)) continue;
                    done++;
                    Thread t = new Thread(new Runnable() { public void run() {
                        try {
                            VERIFIED.put(n.id, verifyNode(n));
                        } catch (Throwable ig) {}
                        // Each result is pushed as soon as it arrives, so the interface updates
                        // node by node.
                        push();
                    }}, "verify");
                    t.start(); fin.add(t);
                    // پس از هر ۸ رشته، منتظر پایان آن‌ها بمان.
                    if (fin.size() >= 8) {
                        // Batches of eight: all eight are joined, each for up to 25 s, before more
                        // threads start.
                        for (Thread x : fin) { try { x.join(25000); } catch (Throwable ig) {} }
                        fin.clear();
                    }
                }
                for (Thread x : fin) { try { x.join(25000); } catch (Throwable ig) {} }
            } catch (Throwable e) {
            } finally {
                verifying = false;
                // A final push after the flag is cleared, so the sink also sees a snapshot when
                // nothing new was verified.
                push();
            }
        }}, "verify-batch").start();
    }

    // ── دستیارها ─────────────────────────────────────────────────────────

    public static String httpGet(String urlStr, int timeoutMs, int maxBytes) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(urlStr).openConnection();
            c.setConnectTimeout(timeoutMs);
            c.setReadTimeout(timeoutMs);
            c.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Linux; Android 13) Tordarel/1.6.7");
            int code = c.getResponseCode();
            if (code != 200) { c.disconnect(); return null; }
            InputStream in = c.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] tmp = new byte[16384]; int total = 0, n;
            while ((n = in.read(tmp)) > 0) {
                bo.write(tmp, 0, n);
                total += n;
                // The limit is checked after each write, so the result can exceed maxBytes by up
                // to one 16 KiB chunk.
                if (total > maxBytes) break;
            }
            in.close(); c.disconnect();
            // The body is always decoded as UTF-8, whatever charset the response declares.
            return new String(bo.toByteArray(), "UTF-8");
        } catch (Throwable t) { return null; }
    }
}
