/*
 * The app started as Android starts it (VeilApp from the manifest, then MainActivity) and driven
 * through the bridge the page calls, with the stand-ins of stubs/ up.
 */
package com.tordarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tordarel.stubs.Host;
import com.tordarel.stubs.RecordingWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Host h;

    @Before public void start() throws Exception {
        RecordingWebView.SCRIPTS.clear();
        synchronized (VpnData.NODES) { VpnData.NODES.clear(); }   // as in a new process
        h = new Host().start();
    }

    @Test public void getStateAnswersTheSavedStateAndVersion() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof VeilApp);
        String s = h.ask("getState", "{}");
        assertTrue(s, s.startsWith("window.__nCb && __nCb(\"c1\","));
        JSONObject r = Host.json(s);
        assertEquals("disconnected", r.getString("status"));
        assertEquals("android", r.getString("platform"));
        assertEquals("1.6.7", r.getString("version"));
        JSONObject f = r.getJSONObject("features");
        assertTrue(f.getBoolean("kill") && f.getBoolean("auto") && !f.getBoolean("adblock"));
    }

    @Test public void startPushesTheSeedListThenVerifiedFlags() throws Exception {
        String s = h.awaitScript("__nEvent('servers',", 20000);
        for (String name : new String[]{"VLESS tcp", "VLESS ws+tls", "Trojan tls", "SS aes-128-gcm", "SS chacha20"})
            assertTrue(s, s.contains("Stand-in " + name));
        assertTrue(h.awaitScript(x -> x.contains("'servers',") && x.split("\"ok\":true").length == 6, 60000) != null);
    }

    @Test public void pingBatchMeasuresEachId() throws Exception {
        h.awaitScript("__nEvent('servers',", 20000);
        VpnData.PINGS.clear();
        String a = VpnData.NODES.get(0).id, b = VpnData.NODES.get(3).id;
        JSONObject p = Host.json(h.ask("pingBatch", "{\"ids\":[\"" + a + "\",\"" + b + "\",\"nope\"]}")).getJSONObject("pings");
        assertEquals(2, p.length());
        assertTrue(p.getLong(a) > 0 && p.getLong(b) > 0);
    }

    @Test public void settingsAreSavedAndRestoredAtTheNextStart() throws Exception {
        h.ask("setFeature", "{\"key\":\"kill\",\"on\":false}");
        h.ask("setFeature", "{\"key\":\"adblock\",\"on\":true}");
        h.ask("setLang", "{\"lang\":\"fa\"}");
        h.ask("setSource", "{\"url\":\"http://127.0.0.1:18080/sub.txt\"}");
        VpnController.get().killSwitch = true;
        h.restart();
        JSONObject r = Host.json(h.ask("getState", "{}"));
        assertFalse(r.getJSONObject("features").getBoolean("kill"));
        assertTrue(r.getJSONObject("features").getBoolean("adblock"));
        assertEquals("fa", r.getString("lang"));
        assertEquals("http://127.0.0.1:18080/sub.txt", h.activity()
                .getSharedPreferences("veil_prefs", 0).getString("src", null));
    }

    @Test public void fetchServersReplacesTheListWithTheMergedSource() throws Exception {
        h.awaitScript("__nEvent('servers',", 20000);
        h.ask("setSource", "{\"url\":\"http://127.0.0.1:18080/sub.txt?slow\"}");   // outlasts its batch's wait
        JSONArray list = Host.json(h.ask("fetchServers", "{}")).getJSONArray("servers");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) names.add(list.getJSONObject(i).getString("name"));
        assertEquals(Arrays.asList("Sub VLESS tcp again", "Sub VLESS ws+tls", "Sub Trojan down", "Sub Trojan tls",
                "Sub SS aes-128-gcm", "Sub SS chacha20"), names);
        assertEquals(6, VpnData.NODES.size());
    }

    @Test public void getIpInfoAsksTheSecondServiceWhenTheFirstFails() throws Exception {
        JSONObject r = Host.json(h.ask("getIpInfo", "{}"));
        assertEquals("127.0.0.1 NL Amsterdam", r.getString("ip") + " " + r.getString("cc") + " " + r.getString("city"));
        assertNotNull(VpnData.httpGet("https://api.ip.sb/stand-in/outage?on=true", 5000, 1000));
        try {
            assertNull(VpnData.httpGet("https://api.ip.sb/geoip", 5000, 1000));
            r = Host.json(h.ask("getIpInfo", "{}"));
            assertEquals("127.0.0.1 NL Amsterdam", r.getString("ip") + " " + r.getString("cc") + " " + r.getString("city"));
        } finally { VpnData.httpGet("https://api.ip.sb/stand-in/outage?on=false", 5000, 1000); }
    }

    @Test public void openUrlAndCopyTextReachTheSystem() throws Exception {
        List<String> seen = new CopyOnWriteArrayList<>();
        h.system = seen::add;
        assertTrue(h.ask("openUrl", "{\"url\":\"https://example.com/help\"}").contains("\"ok\":true"));
        assertTrue(h.ask("copyText", "{\"text\":\"10.11.0.9\"}").contains("\"ok\":true"));
        h.idle();
        assertTrue(seen.toString(), seen.contains("launched: android.intent.action.VIEW https://example.com/help"));
        assertTrue(seen.toString(), seen.contains("clipboard: 10.11.0.9"));
    }

    @Test public void unknownActionAndBadArgumentsAnswerThroughErr() throws Exception {
        assertEquals("window.__nErr && __nErr(\"c1\",\"unknown action nope\")", h.ask("nope", "{}"));
        assertTrue(h.ask("pingBatch", "not json").startsWith("window.__nErr && __nErr(\"c2\","));
    }
}
