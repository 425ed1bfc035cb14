/*
 * Stand-in part of the host: a Robolectric WebView shadow that records every script the app
 * evaluates (Robolectric's own keeps only the last), so the console can print each __nCb, __nErr
 * and __nEvent call and the tests can find them. Robolectric runs no page script.
 */
package com.tordarel.stubs;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    public static final List<String> SCRIPTS = new CopyOnWriteArrayList<>();
    public static volatile Consumer<String> printer;

    @Implementation @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        SCRIPTS.add(script);
        Consumer<String> p = printer;
        if (p != null) p.accept(script);
    }
}
