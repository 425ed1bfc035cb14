/*
 * Each protocol kind against the stand-in nodes (Debian's v2ray, started by stubs/up): a share
 * link parsed as the app parses it, verified as the app verifies it, and a page fetched through
 * the client the tunnel uses.
 */
package com.tordarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tordarel.app.proto.Client;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProtocolsTest {
    static final String UUID = "6f1c2a5e-3d4b-4c8a-9e21-7a5b3c9d0e14";

    private static void works(String link) throws Exception {
        Node n = Node.parse(link);
        assertTrue(link, VpnData.verifyNode(n));
        Client.Channel ch = VpnController.clientFor(n).dial(n, "example.com", 80);
        ch.out.write("GET /hello HTTP/1.1\r\nHost: example.com\r\nConnection: close\r\n\r\n".getBytes());
        ch.out.flush();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] b = new byte[4096]; int k;
        while ((k = ch.in.read(b)) > 0) body.write(b, 0, k);
        assertTrue(body.toString(), body.toString().contains("host example.com path /hello"));
    }

    @Test public void vlessOverTcp() throws Exception { works("vless://" + UUID + "@127.0.0.1:10801?type=tcp&security=none#vless"); }
    @Test public void vlessOverWsTls() throws Exception { works("vless://" + UUID + "@127.0.0.1:10802?type=ws&security=tls&sni=localhost&path=%2Fws#vless-ws"); }
    @Test public void trojanOverTls() throws Exception { works("trojan://stand-in-trojan@127.0.0.1:10803?sni=localhost#trojan"); }
    @Test public void shadowsocksAes128Gcm() throws Exception { works("ss://YWVzLTEyOC1nY206c3RhbmQtaW4tc3M=@127.0.0.1:10804#ss-aes"); }
    @Test public void shadowsocksChacha20() throws Exception { works("ss://Y2hhY2hhMjAtaWV0Zi1wb2x5MTMwNTpzdGFuZC1pbi1zcw==@127.0.0.1:10805#ss-chacha"); }

    @Test public void wrongCredentialsFailVerification() throws Exception {
        assertFalse(VpnData.verifyNode(Node.parse("vless://0f1c2a5e-3d4b-4c8a-9e21-7a5b3c9d0e14@127.0.0.1:10801?type=tcp#bad")));
        assertFalse(VpnData.verifyNode(Node.parse("trojan://wrong@127.0.0.1:10803?sni=localhost#bad")));
    }

    @Test public void shareLinksKeepTheirPasswordAndFallBackFromAnEmptySni() throws Exception {
        java.util.Base64.Encoder b64 = java.util.Base64.getEncoder();
        assertEquals("pa+ss", Node.parse("ss://" + b64.encodeToString("aes-128-gcm:pa+ss".getBytes()) + "@127.0.0.1:10804#x").password);
        assertEquals("127.0.0.1", Node.parse("vless://" + UUID + "@127.0.0.1:10802?type=ws&security=tls&sni=&path=%2Fws#x").sni);
        String vmess = "{\"add\":\"127.0.0.1\",\"port\":\"443\",\"id\":\"" + UUID + "\",\"tls\":\"tls\",\"sni\":\"\",\"host\":\"cdn.test\"}";
        assertEquals("cdn.test", Node.parse("vmess://" + b64.encodeToString(vmess.getBytes())).sni);
    }
}
