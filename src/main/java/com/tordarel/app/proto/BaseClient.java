/*
 * Common base of the protocol clients: it keeps the node a client was built for, which dial falls
 * back to when it is given none, and the transport and address helpers that more than one protocol
 * needs.
 */
package com.tordarel.app.proto;

import com.tordarel.app.Node;
import com.tordarel.app.net.Tls;

import java.io.ByteArrayOutputStream;
import java.net.Socket;

public abstract class BaseClient implements Client {
    protected final Node n;
    protected BaseClient(Node n) { this.n = n; }

    /** TCP to the node, wrapped in TLS (its SNI, else its host) when the node asks for TLS. */
    protected static Socket socket(Node n) throws Exception {
        String sni = n.sni == null || n.sni.isEmpty() ? n.host : n.sni;
        return n.tls ? Tls.tls(n.host, n.port, 12000, sni) : Tls.tcp(n.host, n.port, 12000);
    }

    /**
     * Type byte 1 and four bytes for a dotted IPv4 address, otherwise domainType, one length byte
     * and the name; the port follows big-endian when port is not negative.
     */
    protected static byte[] addr(String h, int domainType, int port) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        if (h.matches("^[0-9.]+$")) { b.write(1); for (String s : h.split("\\.")) b.write(Integer.parseInt(s) & 0xFF); }
        else { byte[] hb = h.getBytes(); b.write(domainType); b.write(hb.length); b.write(hb, 0, hb.length); }
        if (port >= 0) { b.write((port >> 8) & 0xFF); b.write(port & 0xFF); }
        return b.toByteArray();
    }
}
