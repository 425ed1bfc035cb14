/*
 * The app started as Android starts it (VeilApp from the manifest, then MainActivity), driven
 * through the bridge the page calls.
 */
package com.tordarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tordarel.stubs.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void getStateAnswersTheSavedStateAndVersion() throws Exception {
        Host h = new Host().start();
        assertTrue(RuntimeEnvironment.getApplication() instanceof VeilApp);
        String s = h.ask("getState", "{}");
        JSONObject r = new JSONObject(s.substring(s.indexOf(',') + 1, s.lastIndexOf(')')));
        assertTrue(s, s.startsWith("window.__nCb && __nCb(\"c1\","));
        assertEquals("disconnected", r.getString("status"));
        assertEquals("android", r.getString("platform"));
        assertEquals("1.6.7", r.getString("version"));
        JSONObject f = r.getJSONObject("features");
        assertTrue(f.getBoolean("kill") && f.getBoolean("auto") && !f.getBoolean("adblock"));
    }
}
