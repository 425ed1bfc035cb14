/*
 * Connecting through the bridge, the real VeilVpnService and the stand-in TUN device: consent,
 * status events, the device's traffic through the tunnel, stats, the watchdog and disconnect,
 * against the stand-in nodes of stubs/.
 */
package com.tordarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.tordarel.stubs.Device;
import com.tordarel.stubs.Host;
import com.tordarel.stubs.RecordingWebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class VpnServiceTest {
    static final String TROJAN = "trojan://stand-in-trojan@127.0.0.1:10803?sni=localhost#x";
    private Host h;

    @Before public void start() throws Exception {
        RecordingWebView.SCRIPTS.clear();
        synchronized (VpnData.NODES) { VpnData.NODES.clear(); }   // as in a new process
        h = new Host().start();
        h.awaitScript("__nEvent('servers',", 20000);
    }

    @After public void stop() throws Exception {
        if (!VpnController.get().state().equals("disconnected")) {
            h.ask("disconnect", "{}");
            h.awaitScript("'status',{\"state\":\"disconnected\",\"error\":\"user\"", 10000);
        }
    }

    private JSONObject connect(String args, boolean consent) throws Exception {
        RecordingWebView.SCRIPTS.clear();
        String id = h.call("connect", args);
        if (consent) { assertTrue(h.awaitConsent(10000)); h.approve(); }
        JSONObject r = Host.json(h.await(id, 10000));
        assertNotNull(h.awaitScript("'status',{\"state\":\"connected\"", 20000));
        return r;
    }

    @Test public void connectAfterConsentThenDisconnect() throws Exception {
        String id = Node.parse(TROJAN).id;
        JSONObject r = connect("{\"id\":\"" + id + "\"}", true);
        assertTrue(r.getBoolean("ok") && r.getBoolean("async"));
        assertEquals(id, r.getJSONObject("server").getString("id"));
        assertTrue(RecordingWebView.SCRIPTS.toString().contains("'status',{\"state\":\"connecting\""));
        assertEquals(id, Host.json(h.ask("getState", "{}")).getJSONObject("server").getString("id"));
        h.ask("disconnect", "{}");
        assertNotNull(h.awaitScript("'status',{\"state\":\"disconnected\",\"error\":\"user\"", 10000));
    }

    @Test public void connectWithoutIdTakesTheFirstNode() throws Exception {
        ShadowVpnService.setPrepareResult(null);   // consent given before
        JSONObject r = connect("{}", false);
        assertEquals(VpnData.NODES.get(0).id, r.getJSONObject("server").getString("id"));
    }

    @Test public void deniedConsentLeavesTheVpnOff() throws Exception {
        h.call("connect", "{}");
        assertTrue(h.awaitConsent(10000));
        h.deny();
        assertNotNull(h.awaitScript("'status',{\"state\":\"disconnected\",\"error\":\"vpn permission denied\"", 5000));
    }

    @Test public void deviceTrafficGoesThroughTheNode() throws Exception {
        connect("{\"id\":\"" + Node.parse(TROJAN).id + "\"}", true);
        String a = Device.dns("example.com");
        assertTrue(a, a.matches("10\\.11\\.\\d+\\.\\d+"));
        String page = Device.http("example.com", 80, "/through");
        assertTrue(page, page.startsWith("HTTP/1.1 200") && page.contains("host example.com path /through"));
        assertEquals("icmp echo reply from " + a, Device.ping(a));
        assertEquals("icmp unreachable (code 1) from " + a, Device.udp(a, 5000));
        assertEquals("icmp unreachable (code 1) from " + a, Device.smtp(a));
        JSONObject st = Host.json(h.ask("stats", "{}"));
        assertTrue(st.toString(), st.getBoolean("connected") && st.getLong("up") > 0 && st.getLong("down") > 0 && st.getLong("ping") > 0);
    }

    @Test public void failoverFromADeadNodeToTheNextCandidate() throws Exception {
        h.ask("setSource", "{\"url\":\"http://127.0.0.1:18080/sub.txt\"}");
        h.ask("fetchServers", "{}");
        String dead = Node.parse("trojan://stand-in-trojan@127.0.0.1:10809?sni=localhost#x").id;
        RecordingWebView.SCRIPTS.clear();
        String id = h.call("connect", "{\"id\":\"" + dead + "\"}");
        assertTrue(h.awaitConsent(10000)); h.approve();
        assertTrue(h.await(id, 10000).contains(dead));
        assertNotNull(h.awaitScript("'status',{\"state\":\"reconnecting\"", 15000));
        assertNotNull(h.awaitScript("'status',{\"state\":\"connected\"", 20000));
        String now = Host.json(h.ask("getState", "{}")).getJSONObject("server").getString("id");
        assertTrue(now, !now.equals(dead));
    }

    @Test public void watchdogReplacesANodeThatStopsAnswering() throws Exception {
        String id = Node.parse(TROJAN).id;
        connect("{\"id\":\"" + id + "\"}", true);
        RecordingWebView.SCRIPTS.clear();
        Node n = VpnController.get().currentNode();
        n.port = 1;   // its server stops answering
        try {
            assertNotNull(h.awaitScript("'status',{\"state\":\"reconnecting\"", 15000));
            String s = h.awaitScript("'status',{\"state\":\"connected\"", 30000);
            assertNotNull(s);
            assertTrue(s, !Host.json(s).getJSONObject("server").getString("id").equals(id));
        } finally { n.port = 10803; }
    }
}
