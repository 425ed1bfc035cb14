/*
 * Hosts the whole interface as a local HTML page in a WebView and links it to the native VPN
 * layer. Page scripts call one bridge method with an action name, JSON arguments and a callback
 * id. Each call runs on its own thread and answers by evaluating a callback function in the page
 * on the main thread. Server list updates and controller state changes are pushed the same way, as
 * events. Connecting is split in two: the bridge picks a node and stores it in pendingNode, then
 * startCoreConnect runs either at once or after the system VPN consent screen returns to
 * onActivityResult.
 */
package com.tordarel.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Request code for the VPN consent screen; onActivityResult only acts on results that carry
     * this value.
     */
    private static final int REQ_VPN = 41;
    private WebView web;
    /**
     * Bound to the main looper so any thread can post WebView work, since the WebView may only be
     * touched from the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Window w = getWindow();
        if (w != null) {
            w.setStatusBarColor(Color.parseColor("#f0f0f5"));
            w.setNavigationBarColor(Color.parseColor("#f0f0f5"));
            // The light navigation bar flag needs API 26, so older devices keep the default bar
            // icons.
            if (Build.VERSION.SDK_INT >= 26) {
                View d = w.getDecorView();
                d.setSystemUiVisibility(d.getSystemUiVisibility()
                        | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                        | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }

        // Server list updates from the data engine are pushed to the UI.
        VpnData.setSink(arr -> main.post(() -> pushServers(arr)));
        // Stored toggles are read under "f_" plus the feature key, the same names the setFeature
        // action writes, so choices made in the page survive a restart.
        SharedPreferences sp =
                getSharedPreferences("veil_prefs", MODE_PRIVATE);
        VpnController.get().killSwitch =
                sp.getBoolean("f_kill", true);
        // Auto-connect on open: ON by default.
        VpnController.get().autoConnect =
                sp.getBoolean("f_auto", true);
        // Ad/tracker blocking: OFF by default.
        VpnController.get().adblock =
                sp.getBoolean("f_adblock", false);
        // Saved custom server-list source, or null for the default.
        VpnData.setCustomSource(sp.getString("src", null));

        web = new WebView(this);
        web.setBackgroundColor(Color.parseColor("#f0f0f5"));
        WebSettings s = web.getSettings();
        // Scripts and DOM storage are needed by the bundled page, and caching is off so every load
        // reads the packaged files.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Fixed at 100 percent so the system font size setting does not rescale the layout.
        s.setTextZoom(100);
        try { WebView.setWebContentsDebuggingEnabled(false); } catch (Throwable ig) {}

        // Exposes Bridge to page scripts as VeilNative; only its api method is annotated, so that
        // is the one entry point scripts can call.
        web.addJavascriptInterface(new Bridge(), "VeilNative");
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                Uri u = r.getUrl();
                // Only file URLs stay inside the WebView; any other link is handed to an external
                // app, and true is returned even when no app can open it, so the page never
                // navigates away.
                if ("file".equals(u.getScheme())) return false; // keep local UI
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, u));
                } catch (Throwable ig) {}
                return true;
            }
        });
        setContentView(web);
        web.loadUrl("file:///android_asset/index.html");

        // Live state -> JS.
        VpnController.get().setListener(st -> main.post(() -> pushStatus(st)));

        // Load the seed list, then start verifying servers in the background.
        new Thread(() -> {
            // Both calls run in order on this one thread, so verification only starts after
            // loadSeed has returned.
            VpnData.loadSeed(this);
            VpnData.startVerifyAsync(60);
        }).start();
    }

    // ---- push helpers ----
    private void pushServers(JSONArray arr) {
        // Called on the main thread by the data sink. A null list, or a WebView already cleared in
        // onDestroy, is dropped. The event name and the raw JSON array become a call to the page's
        // __nEvent, which is skipped if the page has not defined it yet.
        if (arr == null || web == null) return;
        eval("window.__nEvent && __nEvent('servers'," + arr + ")");
    }
    /**
     * Same pattern as pushServers, with the 'status' event and the controller state object.
     */
    private void pushStatus(JSONObject st) {
        if (st == null || web == null) return;
        eval("window.__nEvent && __nEvent('status'," + st.toString() + ")");
    }

    /**
     * Every script evaluation goes through here so it runs on the main thread. The null check is
     * repeated when the task runs because onDestroy may clear web between posting and running.
     */
    private void eval(final String js) {
        main.post(() -> { if (web != null) web.evaluateJavascript(js, null); });
    }

    // ---- JS -> native bridge (single entry, action + callback id) ----
    private class Bridge {
        /**
         * Bridge keeps no state of its own. reply and fail build a script call to __nCb or __nErr
         * that carries the callback id, so the page can match each answer to its request. A null
         * result is sent as an empty object.
         */
        private void reply(final String cb, final JSONObject result) {
            eval("window.__nCb && __nCb(" + jsonStr(cb)
                    + "," + (result == null ? "{}" : result.toString()) + ")");
        }
        private void fail(final String cb, final String err) {
            eval("window.__nErr && __nErr(" + jsonStr(cb) + "," + jsonStr(err) + ")");
        }
        /**
         * Wraps the text in double quotes after escaping backslashes and quotes; null becomes the
         * bare word null, so a missing callback id reaches the page as null.
         */
        private String jsonStr(String s) {
            return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        }

        /**
         * Called by page scripts off the UI thread. It returns at once and does the work on a new
         * thread named after the action, so slow network actions never block the page.
         */
        @JavascriptInterface
        public void api(final String action, final String jsonArgs, final String cb) {
            new Thread(() -> {
                JSONObject args = null;
                // Missing or malformed arguments leave args null here; an action that then reads
                // args throws into the catch below and is reported through fail.
                try { args = new JSONObject(jsonArgs == null ? "{}" : jsonArgs); } catch (Throwable ig) {}
                try {
                    switch (action) {
                        case "fetchServers": {
                            // The reply is sent only after the fetch has returned and verification
                            // has been started.
                            JSONArray n = VpnData.fetchServers(MainActivity.this);
                            // Then start background verification.
                            VpnData.startVerifyAsync(80);
                            reply(cb, new JSONObject().put("servers", n)); break;
                        }
                        case "pingBatch": {
                            JSONArray ids = args.optJSONArray("ids");
                            JSONObject o = VpnData.pingBatch(ids);
                            reply(cb, new JSONObject().put("pings", o)); break;
                        }
                        case "getIpInfo": {
                            JSONObject r = new JSONObject();
                            // The second lookup service is asked only when the first returns null;
                            // both use the same limits.
                            String js = VpnData.httpGet("https://api.ip.sb/geoip", 15000, 64*1024);
                            if (js == null) js = VpnData.httpGet("https://ipwho.is/", 15000, 64*1024);
                            if (js != null) {
                                try {
                                    JSONObject o = new JSONObject(js);
                                    // The services name fields differently, so each value tries
                                    // several keys in turn. For example, the address comes from
                                    // "query" if present, else from "ip", else it is an empty
                                    // string. A body that fails to parse leaves out the fields not
                                    // yet set.
                                    r.put("ip", o.optString("query", o.optString("ip", "")));
                                    r.put("cc", o.optString("countryCode", o.optString("country_code", o.optString("cc", ""))));
                                    r.put("city", o.optString("city", ""));
                                } catch (Throwable ig) {}
                            }
                            reply(cb, r); break;
                        }
                        case "connect": {
                            handleConnect(args, cb); break;
                        }
                        case "disconnect": {
                            // The controller is marked disconnected before the stop intent goes
                            // out, and the reply does not wait for the service.
                            VpnController.get().setState(VpnController.DISCONNECTED);
                            Intent i = new Intent(MainActivity.this, VeilVpnService.class)
                                    .setAction(VeilVpnService.ACTION_DISCONNECT);
                            startService(i);
                            reply(cb, new JSONObject().put("ok", true)); break;
                        }
                        case "getState": {
                            JSONObject r = new JSONObject();
                            r.put("status", VpnController.get().state());
                            r.put("platform", "android");
                            // Report the installed version, falling back to the
                            // baked build version.
                            String vn = "1.6.7";
                            try {
                                vn = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                            } catch (Throwable ignored) {}
                            r.put("version", vn);
                            r.put("features", new JSONObject()
                                    .put("kill", VpnController.get().killSwitch)
                                    .put("auto", VpnController.get().autoConnect)
                                    .put("adblock", VpnController.get().adblock));
                            SharedPreferences sp = getSharedPreferences("veil_prefs", MODE_PRIVATE);
                            String lang = sp.getString("lang", null);
                            if (lang != null) r.put("lang", lang); // persisted language
                            // Report the connected node so the UI doesn't
                            // trust a stale server id.
                            Node cn = VpnController.get().currentNode();
                            // The node is reported only while the state is exactly "connected"; a
                            // missing country code is sent as "XX", as toJson does.
                            if (cn != null && VpnController.get().state().equals(VpnController.CONNECTED)) {
                                r.put("server", new JSONObject()
                                        .put("id", cn.id).put("cc", cn.cc==null?"XX":cn.cc)
                                        .put("name", cn.name()));
                            }
                            reply(cb, r); break;
                        }
                        case "stats": {
                            JSONObject r = new JSONObject();
                            String st = VpnController.get().state();
                            boolean conn = st.equals(VpnController.CONNECTED);
                            r.put("connected", conn);
                            // Traffic counters are sent whatever the state. The ping to the
                            // current server is measured live on this thread, and only positive
                            // results are included.
                            r.put("up", TunPump.upBytes());
                            r.put("down", TunPump.downBytes());
                            if (conn) {
                                // TCP ping to the current server.
                                Node cn = VpnController.get().currentNode();
                                if (cn != null) {
                                    long p = VpnData.tcpPing(cn.host, cn.port);
                                    if (p > 0) r.put("ping", p);
                                }
                            }
                            reply(cb, r); break;
                        }
                        case "setFeature": {
                            // Persist feature toggles.
                            String key = args.optString("key");
                            boolean on = args.optBoolean("on");
                            // Only the three known keys change the controller, but any key is
                            // still saved as "f_" plus the key; onCreate reads back only f_kill,
                            // f_auto and f_adblock.
                            if ("kill".equals(key)) VpnController.get().killSwitch = on;
                            if ("auto".equals(key)) VpnController.get().autoConnect = on;
                            if ("adblock".equals(key)) VpnController.get().adblock = on;
                            getSharedPreferences("veil_prefs", MODE_PRIVATE).edit()
                                    .putBoolean("f_" + key, on).apply();
                            reply(cb, new JSONObject().put("ok", true));
                            break;
                        }
                        case "setSource": {
                            // Save a custom server-list source.
                            String base = args.optString("url");
                            // The new source takes effect right away and is saved as "src", which
                            // onCreate passes back to VpnData on the next start.
                            VpnData.setCustomSource(base);
                            getSharedPreferences("veil_prefs", MODE_PRIVATE)
                                    .edit().putString("src", base).apply();
                            reply(cb, new JSONObject().put("ok", true));
                            break;
                        }
                        case "setLang": {
                            // Persist the chosen language so it survives restart.
                            String lang = args.optString("lang");
                            getSharedPreferences("veil_prefs", MODE_PRIVATE)
                                    .edit().putString("lang", lang).apply();
                            reply(cb, new JSONObject().put("ok", true));
                            break;
                        }
                        case "openUrl": {
                            String u = args.optString("url");
                            // A failure to open, such as no app for the link, is ignored and the
                            // reply still says ok.
                            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u))); } catch (Throwable ig) {}
                            reply(cb, new JSONObject().put("ok", true)); break;
                        }
                        case "copyText": {
                            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                            cm.setPrimaryClip(ClipData.newPlainText("veil", args.optString("text")));
                            reply(cb, new JSONObject().put("ok", true)); break;
                        }
                        default: fail(cb, "unknown action " + action);
                    }
                } catch (Throwable th) {
                    // Any exception, including one from a null action or null args, is reported
                    // through fail; an exception with no message is sent as "error".
                    fail(cb, th.getMessage() == null ? "error" : th.getMessage());
                }
            }, "bridge-" + action).start();
        }

        /**
         * Runs on the bridge thread, so the sleep below blocks only that thread. An unknown or
         * empty id falls back to the first node in VpnData.NODES. With no nodes at all, the reply
         * is ok false with "no servers".
         */
        private void handleConnect(JSONObject args, final String cb) {
            String id = args.optString("id");
            Node node = null;
            if (id != null && !id.isEmpty()) node = VpnData.fullById(id);
            if (node == null && VpnData.NODES.size() > 0) node = VpnData.NODES.get(0);
            if (node == null) {
                try { reply(cb, new JSONObject().put("ok", false).put("error", "no servers")); } catch (Throwable ig) {}
                return;
            }

            // If a tunnel is already up or coming up, stop it first so the
            // new connection starts from a clean state.
            VpnController cur = VpnController.get();
            String st = cur.state();
            // Any state that has a tunnel or is building one triggers a stop request first,
            // followed by a fixed 600 ms pause; the pause does not wait for the service to
            // confirm.
            if (st.equals(VpnController.CONNECTED) || st.equals(VpnController.CONNECTING)
                    || st.equals(VpnController.RECONNECTING)) {
                Intent stop = new Intent(MainActivity.this, VeilVpnService.class)
                        .setAction(VeilVpnService.ACTION_DISCONNECT);
                try { startService(stop); } catch (Throwable ig) {}
                // Give the service a moment to tear the tunnel down
                // before we bring a new one up.
                try { Thread.sleep(600); } catch (Throwable ig) {}
            }
            // Kept on the activity because the consent flow finishes in onActivityResult, which
            // cannot reach these locals.
            pendingNode = node; pendingCb = cb;
            // If VPN not yet allowed, the activity result will finish connect.
            Intent perm = null;
            // prepare returns an intent when the user still has to approve the VPN and null when
            // approval is already held; a throw here is treated like approval and connects
            // directly.
            try { perm = VpnService.prepare(MainActivity.this); } catch (Throwable ig) {}
            if (perm != null) {
                final Intent fp = perm;
                // The consent screen must be launched from the main thread; if it cannot be
                // launched, connecting goes ahead anyway.
                main.post(() -> {
                    try { startActivityForResult(fp, REQ_VPN); }
                    catch (Throwable ig) { startCoreConnect(cb); }
                });
            } else {
                startCoreConnect(cb);
            }
        }
    }

    /**
     * Set by handleConnect and read by startCoreConnect, possibly across the consent screen;
     * pendingNode is cleared when it is used, pendingCb only on denial.
     */
    private Node pendingNode; private String pendingCb;

    private void startCoreConnect(final String cb) {
        // Taking the node and clearing the field means a second call for the same request finds
        // null and does nothing.
        Node n = pendingNode; pendingNode = null;
        if (n == null) return;
        // Hand the candidate chain for this node to the service.
        VeilVpnService.QUEUE = VpnController.get().buildCandidates(n);
        Intent si = new Intent(MainActivity.this, VeilVpnService.class)
                .setAction(VeilVpnService.ACTION_CONNECT);
        // From API 26 the service is started as a foreground service; older versions use a plain
        // start.
        if (Build.VERSION.SDK_INT >= 26) startForegroundService(si);
        else startService(si);
        try {
            JSONObject r = new JSONObject();
            r.put("ok", true);
            // async true tells the page the service has only been started; later state changes
            // reach the page through the status events pushed from the controller listener.
            r.put("async", true);
            r.put("server", new JSONObject().put("id", n.id).put("cc", n.cc==null?"XX":n.cc).put("name", n.name()));
            // reply is a Bridge helper, so a fresh Bridge is made here; the bridge keeps no state,
            // so any instance works.
            new Bridge().reply(cb, r);
        } catch (Throwable ig) {}
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req == REQ_VPN) {
            // On approval the stored callback finishes the connect. On any other result both
            // pending fields are cleared and the controller records the denial reason.
            if (res == RESULT_OK) startCoreConnect(pendingCb);
            else {
                pendingNode = null; pendingCb = null;
                VpnController.get().setState(VpnController.DISCONNECTED, "vpn permission denied");
                try { Toast.makeText(this, "VPN permission denied", Toast.LENGTH_SHORT).show(); }
                catch (Throwable ig) {}
            }
        }
    }

    @Override protected void onDestroy() {
        // Destroying and nulling the WebView makes every later push and eval skip, since they
        // check web first.
        if (web != null) { web.destroy(); web = null; }
        super.onDestroy();
    }
    /**
     * The default handler is never called, so the back key does not close the activity.
     */
    @Override public void onBackPressed() {
        // back is ignored
    }
}
