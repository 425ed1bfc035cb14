/*
 * Opens a VLESS connection to a node and returns a byte-stream channel over it. dial picks the
 * transport from the node: a TCP or TLS socket used directly, or a WebSocket handshaken over such
 * a socket. It then writes a CONNECT request naming the target address and port and hands back
 * the streams; the server's reply header is read on the first read of the returned input stream.
 * Over WebSocket, the returned channel wraps frames in WsIn and WsOut. Any failure during setup
 * closes whatever was opened and rethrows.
 */
package com.tordarel.app.proto;

import com.tordarel.app.Node;
import com.tordarel.app.U;
import com.tordarel.app.net.Ws;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/** VLESS client (plain TCP / TLS / WS / WS+TLS). */
public final class Vless extends BaseClient {
    public Vless(Node n) { super(n); }

    @Override
    public Client.Channel dial(Node n, String host, int port) throws Exception {
        // A null node falls back to the node this client was constructed with.
        if (n == null) n = this.n;
        Ws ws = null; Socket sock = null;
        InputStream raw; OutputStream w;
        try {
            if (n.net.equals("ws")) {
                // TLS uses the node's SNI when it is non-empty, otherwise its host.
                ws = Ws.handshake(socket(n), n.host, n.port, n.path, n.hostHeader);
                // On this path raw and w stay null, and the streams come from ws below.
                raw = null; w = null;
            } else {
                sock = socket(n);
                raw = sock.getInputStream(); w = sock.getOutputStream();
            }
            InputStream inb = ws != null ? ws.in() : raw;
            OutputStream outb = ws != null ? ws.out() : w;

            byte[] uuid = uuidBytes(n.uuid);
            // The request carries exactly 16 UUID bytes, so any other decoded length fails before
            // anything is sent.
            if (uuid.length != 16) throw new Exception("bad vless uuid");
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            bo.write(0);            // version
            bo.write(uuid);
            bo.write(0);            // addons length
            bo.write(0x01);         // cmd CONNECT
            byte[] addr = encodeAddr(host);
            // The port goes big-endian in two bytes, before the address as VLESS orders them; for
            // example, 443 gives 0x01 then 0xBB.
            bo.write((port >> 8) & 0xFF); bo.write(port & 0xFF); bo.write(addr, 0, addr.length);
            outb.write(bo.toByteArray()); outb.flush();
            // The server sends its reply header only with the target's first bytes, so it is read
            // on the first read of the returned stream: the first byte must be 0 and the second is
            // an addon length; the addon bytes are discarded so the next bytes are payload.
            InputStream rin = new java.io.FilterInputStream(ws != null ? new WsIn(ws) : inb) {
                boolean head;
                private void head() throws java.io.IOException {
                    if (head) return; head = true; byte[] resp = new byte[2];
                    if (!readFull(in, resp) || resp[0] != 0) throw new java.io.IOException("vless handshake failed");
                    int al = resp[1] & 0xFF; if (al > 0) { if (!readFull(in, new byte[al])) throw new java.io.IOException("vless addon read failed"); }
                }
                @Override public int read() throws java.io.IOException { head(); return in.read(); }
                @Override public int read(byte[] b, int off, int len) throws java.io.IOException { head(); return in.read(b, off, len); }
            };
            return new Client.Channel(rin, ws != null ? new WsOut(ws) : outb);
        } catch (Exception e) {
            if (ws != null) try { ws.close(); } catch (Throwable ig) {}
            if (sock != null) try { sock.close(); } catch (Throwable ig) {}
            throw e;
        }
    }
    private static byte[] uuidBytes(String uuid) {
        String h = uuid == null ? "" : uuid.trim().replace("-", "");
        // Only a 32-character string of hex digits, once dashes are removed, is unhexed;
        // otherwise, or if unhex throws, the untrimmed input is base64-decoded.
        if (h.length() == 32) try { return U.unhex(h); } catch (Throwable ig) {}
        return U.b64decode(uuid);
    }
    private static byte[] encodeAddr(String h) {
        return addr(h, 2, -1);
    }
    /**
     * Returns false on end of stream, a zero-length read or an exception; otherwise it loops until
     * buf is full.
     */
    private static boolean readFull(InputStream in, byte[] buf) { try { int o = 0; while (o < buf.length) { int r = in.read(buf, o, buf.length - o); if (r <= 0) return false; o += r; } return true; } catch (Exception e) { return false; } }

    static final class WsIn extends java.io.InputStream {
        final Ws ws; byte[] cur; int pos;
        WsIn(Ws w) { ws = w; }
        /**
         * The current frame is kept until it is consumed; a read failure or an empty frame is
         * reported as end of stream.
         */
        private boolean fill() { if (cur != null && pos < cur.length) return true; try { cur = ws.readFrame(); pos = 0; } catch (Exception e) { cur = null; } return cur != null && cur.length > 0; }
        @Override public int read() { return fill() ? (cur[pos++] & 0xFF) : -1; }
        /**
         * A single call never returns more than what remains of the current frame.
         */
        @Override public int read(byte[] b, int off, int len) { if (!fill()) return -1; int n = Math.min(len, cur.length - pos); System.arraycopy(cur, pos, b, off, n); pos += n; return n; }
    }
    static final class WsOut extends java.io.OutputStream {
        final Ws ws; WsOut(Ws w){ws=w;}
        /**
         * Every write, even a single byte, becomes its own frame, and flush does nothing.
         */
        @Override public void write(int b) throws java.io.IOException { ws.writeFrame(new byte[]{(byte) b}, 0, 1, true); }
        @Override public void write(byte[] b, int off, int len) throws java.io.IOException { ws.writeFrame(b, off, len, true); }
        @Override public void flush() {}
        @Override public void close() { ws.close(); }
    }
}
