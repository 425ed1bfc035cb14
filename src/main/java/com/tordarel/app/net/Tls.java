/*
 * Opens the sockets the protocol clients ride on: a plain TCP connection made within a timeout, or
 * TLS over such a connection with the server name indication set and the handshake done. The
 * certificate is checked by the platform's default trust; nothing here loosens or adds to it.
 */
package com.tordarel.app.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collections;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class Tls {
    public static Socket tcp(String host, int port, int timeoutMs) throws IOException {
        Socket s = new Socket();
        try { s.connect(new InetSocketAddress(host, port), timeoutMs); }
        catch (IOException e) { s.close(); throw e; }
        s.setTcpNoDelay(true);
        return s;
    }

    /**
     * The handshake must finish within timeoutMs; the read timeout is cleared afterwards so an
     * idle tunnel stream is not cut. An address literal is no valid server name, so then no SNI
     * is sent.
     */
    public static Socket tls(String host, int port, int timeoutMs, String sni) throws IOException {
        Socket base = tcp(host, port, timeoutMs);
        try {
            SSLSocket s = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                    .createSocket(base, sni, port, true);
            SSLParameters p = s.getSSLParameters();
            try { p.setServerNames(Collections.singletonList(new SNIHostName(sni))); } catch (IllegalArgumentException ig) {}
            s.setSSLParameters(p);
            s.setSoTimeout(timeoutMs);
            s.startHandshake();
            s.setSoTimeout(0);
            return s;
        } catch (IOException | RuntimeException e) { base.close(); throw e; }
    }
}
