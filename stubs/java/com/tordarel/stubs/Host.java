/*
 * Stand-in for the parts of the host that Robolectric does not play: the page and the system. It
 * launches the real VeilApp and MainActivity as the manifest joins them, calls the bridge the
 * activity registered as "VeilNative" exactly as the page does, and, each time it idles the main
 * looper, plays the system: intents for VeilVpnService go to one service instance (created once,
 * onStartCommand per intent), the VPN consent screen waits for approve() or deny(), and what
 * openUrl launched and copyText put on the clipboard are told to the listener.
 */
package com.tordarel.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.tordarel.app.MainActivity;
import com.tordarel.app.VeilVpnService;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

public final class Host {
    private ActivityController<MainActivity> activity;
    private Object bridge; private Method api;
    private VeilVpnService service; private int startId, ids;
    private Intent consent; private CharSequence clip;
    /** Told of what the system saw: consent asked, activities launched, the clipboard. */
    public volatile Consumer<String> system = s -> {};

    public Host start() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        WebView w = (WebView) ((ViewGroup) activity.get().findViewById(android.R.id.content)).getChildAt(0);
        bridge = ((RecordingWebView) org.robolectric.shadow.api.Shadow.extract(w)).getJavascriptInterface("VeilNative");
        api = bridge.getClass().getMethod("api", String.class, String.class, String.class);
        api.setAccessible(true);
        return this;
    }

    /** Destroys the activity and starts a new one in the same process, as after a restart. */
    public Host restart() throws Exception {
        activity.pause().stop().destroy();
        idle();
        return start();
    }

    public MainActivity activity() { return activity.get(); }
    public VeilVpnService service() { return service; }

    /** Calls VeilNative.api as the page does; returns the callback id. */
    public String call(String action, String json) throws Exception {
        String id = "c" + (++ids);
        api.invoke(bridge, action, json, id);
        return id;
    }

    /** The __nCb or __nErr script that answers id, idling until it comes or ms pass (null). */
    public String await(String id, long ms) throws Exception {
        return awaitScript(s -> s.contains("__nCb(\"" + id + "\",") || s.contains("__nErr(\"" + id + "\","), ms);
    }

    /** The first recorded script that contains text, idling until it comes or ms pass (null). */
    public String awaitScript(String text, long ms) throws Exception { return awaitScript(s -> s.contains(text), ms); }

    public String awaitScript(Predicate<String> match, long ms) throws Exception {
        return until(() -> { for (String s : RecordingWebView.SCRIPTS) if (match.test(s)) return s; return null; }, ms);
    }

    /** Idles until got gives a value (returned) or ms pass (null). */
    private <T> T until(Callable<T> got, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            idle();
            T v = got.call();
            if (v != null) return v;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** The JSON argument after the first one of a recorded __nCb, __nErr or __nEvent call. */
    public static org.json.JSONObject json(String script) throws Exception {
        return new org.json.JSONObject(script.substring(script.indexOf(',') + 1, script.lastIndexOf(')')));
    }

    /** Calls and waits for the answer. */
    public String ask(String action, String json) throws Exception { return await(call(action, json), 30000); }

    /** Runs what the app posted to the main looper and plays the system's part. */
    public void idle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(VeilVpnService.class, i).create().get();
            service.onStartCommand(i, 0, ++startId);
        }
        ShadowActivity sa = shadowOf(activity.get());
        ShadowActivity.IntentForResult r;
        // A plain startActivity is recorded as a request with code -1; only a real request for a
        // result is the consent screen.
        while ((r = sa.peekNextStartedActivityForResult()) != null && r.requestCode < 0) sa.getNextStartedActivityForResult();
        if (r != null && consent == null) { consent = r.intent; system.accept("VPN consent screen shown: approve or deny"); }
        while ((i = sa.getNextStartedActivity()) != null)
            if (i.getAction() != null) system.accept("launched: " + i.getAction() + " " + i.getData());
        ClipData c = ((ClipboardManager) activity.get().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        CharSequence t = c == null ? null : c.getItemAt(0).getText();
        if (t != null && !t.equals(clip)) system.accept("clipboard: " + t);
        clip = t;
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles until the VPN consent screen is shown (true) or ms pass (false). */
    public boolean awaitConsent(long ms) throws Exception { return until(() -> consent, ms) != null; }

    /** The user allows the VPN; the system remembers it, so prepare asks no more. */
    public void approve() throws Exception { answer(Activity.RESULT_OK); ShadowVpnService.setPrepareResult(null); }
    public void deny() throws Exception { answer(Activity.RESULT_CANCELED); }

    private void answer(int result) throws Exception {
        if (consent == null) return;
        ShadowActivity sa = shadowOf(activity.get());
        sa.receiveResult(consent, result, null);
        sa.getNextStartedActivityForResult();
        consent = null;
        idle();
    }
}
