/*
 * Opens a Trojan connection to a node: TLS to the node, or a WebSocket over that TLS when the node
 * says ws, then one request of hex(SHA-224(password)), CRLF, the CONNECT command, the target as a
 * SOCKS address and port, CRLF. Payload follows at once and the server sends no reply header, so
 * the channel's streams are the connection's own.
 */
package com.tordarel.app.proto;

import com.tordarel.app.Node;
import com.tordarel.app.U;
import com.tordarel.app.net.Ws;

import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.security.MessageDigest;

/** Trojan client (TLS / WS+TLS). */
public final class Trojan extends BaseClient {
    public Trojan(Node n) { super(n); }

    @Override
    public Client.Channel dial(Node n, String host, int port) throws Exception {
        if (n == null) n = this.n;
        Socket sock = socket(n); Ws ws = null;
        try {
            if ("ws".equals(n.net)) ws = Ws.handshake(sock, n.host, n.port, n.path, n.hostHeader);
            Client.Channel ch = ws != null ? new Client.Channel(ws.in(), ws.out())
                    : new Client.Channel(sock.getInputStream(), sock.getOutputStream());
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            String pw = n.password == null ? "" : n.password;
            bo.write(U.hex(MessageDigest.getInstance("SHA-224").digest(pw.getBytes("UTF-8"))).getBytes("US-ASCII"));
            bo.write('\r'); bo.write('\n');
            bo.write(0x01); // CONNECT
            bo.write(addr(host, 3, port));
            bo.write('\r'); bo.write('\n');
            ch.out.write(bo.toByteArray()); ch.out.flush();
            return ch;
        } catch (Exception e) {
            if (ws != null) ws.close();
            try { sock.close(); } catch (Throwable ig) {}
            throw e;
        }
    }
}
