/*
 * Connecting through the bridge, the real VeilVpnService and the stand-in TUN device: consent,
 * status events, the device's traffic through the tunnel, stats, the watchdog and disconnect,
 * against the stand-in nodes of stubs/. The raw cases send DNS queries and TCP segments into the
 * tun as a device's own stack does.
 */
package com.tordarel.app;

import static com.tordarel.app.TcpFlow.ACK;
import static com.tordarel.app.TcpFlow.FIN;
import static com.tordarel.app.TcpFlow.PSH;
import static com.tordarel.app.TcpFlow.RST;
import static com.tordarel.app.TcpFlow.SYN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.tordarel.stubs.Device;
import com.tordarel.stubs.Host;
import com.tordarel.stubs.RecordingWebView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Each test starts with an empty node list and a fresh Host that has already published its servers
 * event. After the test, stop disconnects only if the controller is not already disconnected, so
 * no test inherits a running tunnel.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnServiceTest {
    /**
     * TROJAN points at local port 10803, the port the node tests restore n.port to. DEAD differs
     * only in its port, 10809, and the failover tests treat it as a node that does not answer.
     */
    static final String TROJAN = "trojan://stand-in-trojan@127.0.0.1:10803?sni=localhost#x";
    static final String DEAD = "trojan://stand-in-trojan@127.0.0.1:10809?sni=localhost#x";
    private Host h;

    /**
     * Clearing SCRIPTS first means awaitScript can only match scripts from this test. Waiting for
     * the servers event keeps the test from acting before the node list exists.
     */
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

    /**
     * SCRIPTS is cleared so the connected check cannot match a status left from an earlier step.
     * The callback and the connected status are awaited separately, because the callback answers
     * as soon as the attempt starts.
     */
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
        // async true means the callback came before the tunnel was up; the connecting status must
        // still have been emitted on the way.
        assertTrue(r.getBoolean("ok") && r.getBoolean("async"));
        assertEquals(id, r.getJSONObject("server").getString("id"));
        assertTrue(RecordingWebView.SCRIPTS.toString().contains("'status',{\"state\":\"connecting\""));
        assertEquals(id, Host.json(h.ask("getState", "{}")).getJSONObject("server").getString("id"));
        h.ask("disconnect", "{}");
        assertNotNull(h.awaitScript("'status',{\"state\":\"disconnected\",\"error\":\"user\"", 10000));
    }

    @Test public void connectWithoutIdTakesTheFirstNode() throws Exception {
        // A null prepare result makes VpnService.prepare report that no consent is needed, so
        // connect passes false and awaits no screen. Host.approve sets the same state.
        ShadowVpnService.setPrepareResult(null);   // consent given before
        JSONObject r = connect("{}", false);
        assertEquals(VpnData.NODES.get(0).id, r.getJSONObject("server").getString("id"));
    }

    @Test public void deniedConsentLeavesTheVpnOff() throws Exception {
        h.call("connect", "{}");
        assertTrue(h.awaitConsent(10000));
        h.deny();
        // Denying consent must end in disconnected carrying this error text rather than leaving a
        // connecting state behind.
        assertNotNull(h.awaitScript("'status',{\"state\":\"disconnected\",\"error\":\"vpn permission denied\"", 5000));
    }

    @Test public void deviceTrafficGoesThroughTheNode() throws Exception {
        connect("{\"id\":\"" + Node.parse(TROJAN).id + "\"}", true);
        String a = Device.dns("example.com");
        // The answer is a 10.11.x.x address handed out by the app, not the name's real address.
        // The HTTP, ping, UDP and SMTP checks below all reach the node through that address.
        assertTrue(a, a.matches("10\\.11\\.\\d+\\.\\d+"));
        String page = Device.http("example.com", 80, "/through");
        assertTrue(page, page.startsWith("HTTP/1.1 200") && page.contains("host example.com path /through"));
        assertEquals("icmp echo reply from " + a, Device.ping(a));
        // ICMP unreachable code 1 is what the app must send for UDP to a port other than DNS and
        // for a SYN to port 25. Both come from the fake address a.
        assertEquals("icmp unreachable (code 1) from " + a, Device.udp(a, 5000));
        assertEquals("icmp unreachable (code 1) from " + a, Device.smtp(a));
        JSONObject st = Host.json(h.ask("stats", "{}"));
        assertTrue(st.toString(), st.getBoolean("connected") && st.getLong("up") > 0 && st.getLong("down") > 0 && st.getLong("ping") > 0);
    }

    @Test public void failoverFromADeadNodeToTheNextCandidate() throws Exception {
        // Loading the local subscription gives the dead node other candidates to fail over to.
        h.ask("setSource", "{\"url\":\"http://127.0.0.1:18080/sub.txt\"}");
        h.ask("fetchServers", "{}");
        String dead = Node.parse(DEAD).id;
        RecordingWebView.SCRIPTS.clear();
        String id = h.call("connect", "{\"id\":\"" + dead + "\"}");
        assertTrue(h.awaitConsent(10000)); h.approve();
        // The callback names the requested dead node even though it will be replaced.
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
        // The live node object is pointed at port 1 so its server stops answering. The finally
        // block restores 10803 even when an assertion fails.
        n.port = 1;   // its server stops answering
        try {
            assertNotNull(h.awaitScript("'status',{\"state\":\"reconnecting\"", 15000));
            String s = h.awaitScript("'status',{\"state\":\"connected\"", 30000);
            assertNotNull(s);
            // The watchdog must both report reconnecting and come back connected on a node whose
            // id differs from the one that stopped answering.
            assertTrue(s, !Host.json(s).getJSONObject("server").getString("id").equals(id));
        } finally { n.port = 10803; }
    }

    @Test public void disconnectWhileProbingEndsTheAttempt() throws Exception {
        h.ask("setSource", "{\"url\":\"http://127.0.0.1:18080/sub.txt\"}");
        h.ask("fetchServers", "{}");
        RecordingWebView.SCRIPTS.clear();
        h.call("connect", "{\"id\":\"" + Node.parse(DEAD).id + "\"}");
        assertTrue(h.awaitConsent(10000)); h.approve();
        assertNotNull(h.awaitScript("'status',{\"state\":\"connecting\"", 10000));
        h.ask("disconnect", "{}");
        assertNotNull(h.awaitScript("'status',{\"state\":\"disconnected\",\"error\":\"user\"", 10000));
        RecordingWebView.SCRIPTS.clear();
        // After the user disconnect, any reconnecting or connected status within 10 s would mean
        // the probe of the dead node kept going.
        assertNull(h.awaitScript(x -> x.contains("'status',{\"state\":\"reconnecting\"")
                || x.contains("'status',{\"state\":\"connected\""), 10000));
    }

    @Test public void aStartCommandDuringFailoverStartsNoSecondAttempt() throws Exception {
        Node d1 = Node.parse(DEAD), d2 = Node.parse(DEAD.replace("10809", "10810"));
        // QUEUE is set directly: two dead nodes, then TROJAN. Reconnecting then means d1 has
        // failed and d2 is being tried.
        VeilVpnService.QUEUE = Arrays.asList(d1, d2, Node.parse(TROJAN));
        Intent start = new Intent(h.activity(), VeilVpnService.class).setAction(VeilVpnService.ACTION_CONNECT);
        h.activity().startService(start);
        assertNotNull(h.awaitScript("'status',{\"state\":\"reconnecting\"", 15000));
        RecordingWebView.SCRIPTS.clear();
        // If this second start command began a new attempt, that attempt would begin again at d1,
        // and d1's id would show up in the scripts recorded after the clear.
        h.activity().startService(start);   // as the system may, while d2 is tried
        assertNotNull(h.awaitScript("'status',{\"state\":\"connected\"", 30000));
        assertFalse(RecordingWebView.SCRIPTS.toString().contains(d1.id));
    }

    @Test public void dnsAnswersAQueryWithAnEdnsRecordAndKeepsNamesApartWhenThePoolWraps() throws Exception {
        connect("{\"id\":\"" + Node.parse(TROJAN).id + "\"}", true);
        // Header: id 0x1234, recursion desired, one question, no answers, one additional record.
        // Then 4edns4test0, type A, class IN. Then an OPT record: root name, type 41, UDP size
        // 0x1000, zero TTL and length.
        byte[] q = {0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 1, 4, 'e', 'd', 'n', 's', 4, 't', 'e', 's', 't', 0, 0, 1, 0, 1,
                0, 0, 41, 0x10, 0, 0, 0, 0, 0, 0, 0};   // question, then an OPT record
        Device.send(Device.udp(Device.ME, 5353, Device.DNS, 53, q));
        byte[] r;
        // Packets are skipped unless byte 9 (the IP protocol) is 17 and bytes 22-23 (the UDP
        // destination port) are 5353.
        do r = Device.next(5000); while (r != null && (r[9] != 17 || Ip4.u16(r, 22) != 5353));
        assertNotNull(r);
        // 28 is the IP and UDP headers (20 + 8). The question is 12 header + 11 name + 4
        // type/class = 27 bytes. In the answer, type sits at +2 after a 2-byte name pointer, and
        // the address at +12.
        int a = 28 + 27;   // the answer follows the question
        // Offset 6 in the DNS header is the answer count; exactly one answer must come despite the
        // OPT record.
        assertEquals(1, Ip4.u16(r, 28 + 6));
        assertEquals(1, Ip4.u16(r, a + 2));   // type A
        assertEquals("edns.test", DnsAgent.reverse(Ip4.u32(r, a + 12)));

        String first = Device.dns("first.test");
        List<String> seen = new ArrayList<>();
        // 260 further names are more than the 256 addresses of the 10.11.0.x range first.test got.
        // The assertions check that wrapping never hands out the tun's own address and that
        // first.test still maps back to itself.
        for (int i = 0; i < 260; i++) seen.add(Device.dns("n" + i + ".test"));
        assertFalse(seen.contains("10.11.0.1"));   // the tun's own address
        assertEquals("first.test", DnsAgent.reverse(Ip4.ipVal(Device.dns("first.test"))));
        assertTrue(first.matches("10\\.11\\.0\\.\\d+"));
    }

    @Test public void tcpFlowAnswersInTheClientsSequenceAndWindow() throws Exception {
        connect("{\"id\":\"" + Node.parse(TROJAN).id + "\"}", true);
        // open uses a 1000-byte window, so the app may send at most 1000 unacked bytes of the
        // reply.
        long dst = Ip4.ipVal(Device.dns("example.com")), seq = 5000;
        int sport = 41000;
        long srv = open(dst, sport, seq, 1000);
        seq++;
        byte[] a = ("GET /" + "w".repeat(3000)).getBytes();
        byte[] b = " HTTP/1.1\r\nHost: example.com\r\nConnection: close\r\n\r\n".getBytes();
        tcp(dst, sport, seq, srv, PSH | ACK, 1000, a);
        byte[] p = Device.tcpFrom(dst, sport, 5000);
        // Offsets 24 and 28 are the TCP sequence and ack numbers (20 + 4, 20 + 8). The app's
        // sequence must still be srv, and the ack must be 5001 + 3005 = 8006.
        assertEquals(srv, Ip4.u32(p, 24));   // in the client's window
        assertEquals(seq + a.length, Ip4.u32(p, 28));
        tcp(dst, sport, seq + a.length, srv, PSH | ACK, 1000, b);
        // The repeat has already been acked; if the app took it again, the request path in the
        // echoed page would be garbled.
        tcp(dst, sport, seq, srv, PSH | ACK, 1000, a);   // a repeat of the first segment
        long end = seq + a.length + b.length;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        long sent = 0;
        while ((p = Device.tcpFrom(dst, sport, 1500)) != null) {
            // 40 assumes a 20-byte IP and a 20-byte TCP header with no options. Pure acks (len 0)
            // must ack the whole request, ending at end.
            int off = 40, len = Ip4.u16(p, 2) - off;
            if (len == 0) { assertEquals(end, Ip4.u32(p, 28)); continue; }
            body.write(p, off, len); sent += len;
        }
        assertTrue("sent " + sent + " into a window of 1000", sent > 0 && sent <= 1000);
        while (true) {
            // Each round acks everything received so far and opens the window to 65535. It stops
            // at the segment whose flags byte (offset 33) carries FIN.
            tcp(dst, sport, end, srv + sent, ACK, 65535, null);
            p = Device.tcpFrom(dst, sport, 5000);
            assertNotNull(body.toString(), p);
            int len = Ip4.u16(p, 2) - 40;
            body.write(p, 40, len); sent += len;
            if ((p[33] & FIN) != 0) break;
        }
        // The page echoes the path, so the full 3000-character path proves the request was joined
        // once and in order.
        assertTrue(body.toString(), body.toString().contains("path /" + "w".repeat(3000) + "</body>"));
    }

    @Test public void tcpFlowsApartByAddressClosedByTheClientAndResetOnAFailedDial() throws Exception {
        connect("{\"id\":\"" + Node.parse(TROJAN).id + "\"}", true);
        long a = Ip4.ipVal(Device.dns("a.test")), b = Ip4.ipVal(Device.dns("b.test"));
        int sport = 42000;
        // Both flows use source port 42000 and differ only by destination address, so the app must
        // keep them apart by address.
        long sa = open(a, sport, 100, 65535), sb = open(b, sport, 100, 65535);
        tcp(b, sport, 101, sb, FIN | ACK, 65535, null);
        byte[] p = Device.tcpFrom(b, sport, 5000);
        assertNotNull("no answer to the FIN", p);
        // The FIN takes one sequence number, so a FIN sent at 101 is acked with 102.
        assertEquals(102, Ip4.u32(p, 28));   // the FIN acked
        tcp(a, sport, 101, sa, FIN | ACK, 65535, null);
        p = Device.tcpFrom(a, sport, 5000);
        assertNotNull("no answer to the FIN", p);
        assertEquals(102, Ip4.u32(p, 28));

        Node n = VpnController.get().currentNode();
        n.port = 1;   // the node stops answering: the flow's dial fails
        try {
            // The app answers the handshake itself, so open still gets a SYN-ACK. Only the dial to
            // the node, made for the request, fails.
            long s = open(a, 42001, 100, 65535);
            tcp(a, 42001, 101, s, PSH | ACK, 65535, "GET / HTTP/1.1\r\n\r\n".getBytes());
            do p = Device.tcpFrom(a, 42001, 10000); while (p != null && (p[33] & RST) == 0);
            assertNotNull(p);
            // The reset must carry the app's next sequence number s so the client's stack accepts
            // it.
            assertEquals(s, Ip4.u32(p, 24));   // in the client's window
        } finally { n.port = 10803; }
    }

    /** The handshake from the client side; the app's next sequence number. */
    private static long open(long dst, int sport, long seq, int wnd) throws Exception {
        tcp(dst, sport, seq, 0, SYN, wnd, null);
        byte[] p = Device.tcpFrom(dst, sport, 5000);
        assertNotNull("SYN-ACK from " + Ip4.ipStr(dst), p);
        // Byte 33 is the TCP flags; masking makes it unsigned before comparing with SYN | ACK.
        assertEquals(SYN | ACK, p[33] & 0xff);
        // The SYN-ACK's own SYN takes one number, so the app's next sequence is its initial number
        // plus one.
        long srv = Ip4.u32(p, 24) + 1;
        tcp(dst, sport, seq + 1, srv, ACK, wnd, null);
        return srv;
    }

    /**
     * Every segment goes from Device.ME to destination port 80; only the source port tells the
     * flows to one address apart.
     */
    private static void tcp(long dst, int sport, long seq, long ack, int flags, int wnd, byte[] data) throws Exception {
        Device.send(Ip4.tcpPacket(Device.ME, dst, sport, 80, seq, ack, flags, wnd, data));
    }
}
