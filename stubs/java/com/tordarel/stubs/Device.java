/*
 * Stand-in for the device's apps: it sends IP packets into the stand-in TUN (TunDevice.peer())
 * and reads what the app writes back, one datagram per packet, from the tun's own address
 * 10.11.0.1: a DNS query to the address the service gave (10.11.0.1:53), one HTTP exchange over a
 * TCP connection (handshake, request, the reply read to the FIN, each segment acked), an ICMP
 * echo, and UDP or SMTP packets that the app should refuse. Each returns a line to print. send,
 * next, tcpFrom and udp are also there for tests that write their own packets.
 */
package com.tordarel.stubs;

import static com.tordarel.app.TcpFlow.ACK;
import static com.tordarel.app.TcpFlow.FIN;
import static com.tordarel.app.TcpFlow.PSH;
import static com.tordarel.app.TcpFlow.RST;
import static com.tordarel.app.TcpFlow.SYN;

import com.tordarel.app.Ip4;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.Arrays;
import java.util.Random;

public final class Device {
    public static final long ME = Ip4.ipVal("10.11.0.1"), DNS = ME;
    private static final Random RND = new Random();

    /** An A query for name; the answer's address, or a line saying none came. */
    public static String dns(String name) throws Exception {
        ByteArrayOutputStream q = new ByteArrayOutputStream();
        q.write(new byte[]{(byte) RND.nextInt(), (byte) RND.nextInt(), 1, 0, 0, 1, 0, 0, 0, 0, 0, 0});
        for (String l : name.split("\\.")) { q.write(l.length()); q.write(l.getBytes()); }
        q.write(new byte[]{0, 0, 1, 0, 1});
        int sport = 20000 + RND.nextInt(20000);
        send(udp(ME, sport, DNS, 53, q.toByteArray()));
        for (byte[] p; (p = next(10000)) != null; ) {
            if ((p[9] & 0xff) != 17 || Ip4.u16(p, 22) != sport) continue;
            int an = Ip4.u16(p, 28 + 6), o = 28 + q.size();
            if (an == 0) return "dns " + name + ": no address";
            return Ip4.ipStr(Ip4.u32(p, o + 12));
        }
        return "dns " + name + ": no answer";
    }

    /** GET path from name (resolved with dns unless an address) over one TCP flow through the tun. */
    public static String http(String name, int port, String path) throws Exception {
        String a = name.matches("[0-9.]+") ? name : dns(name);
        if (!a.matches("[0-9.]+")) return a;
        long dst = Ip4.ipVal(a), seq = RND.nextInt(1 << 20), ack = 0;
        int sport = 40000 + RND.nextInt(20000);
        send(Ip4.tcpPacket(ME, dst, sport, port, seq, 0, SYN, 65535, null));
        byte[] p = tcpFrom(dst, sport, 10000);
        if (p == null || (p[33] & (SYN | ACK)) != (SYN | ACK)) return "http " + a + ":" + port + ": no SYN-ACK";
        ack = Ip4.u32(p, 24) + 1; seq++;
        send(Ip4.tcpPacket(ME, dst, sport, port, seq, ack, ACK, 65535, null));
        byte[] req = ("GET " + path + " HTTP/1.1\r\nHost: " + name + "\r\nConnection: close\r\n\r\n").getBytes();
        send(Ip4.tcpPacket(ME, dst, sport, port, seq, ack, PSH | ACK, 65535, req));
        seq += req.length;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        while ((p = tcpFrom(dst, sport, 10000)) != null) {
            int off = 20 + ((p[32] & 0xff) >> 4) * 4, len = Ip4.u16(p, 2) - off, flags = p[33] & 0xff;
            if ((flags & RST) != 0) return body + "[reset]";
            if (len > 0) { body.write(p, off, len); ack = Ip4.u32(p, 24) + len; }
            if ((flags & FIN) != 0) {
                ack = Ip4.u32(p, 24) + Math.max(len, 0) + 1;
                send(Ip4.tcpPacket(ME, dst, sport, port, seq, ack, FIN | ACK, 65535, null));
                return body.toString();
            }
            if (len > 0) send(Ip4.tcpPacket(ME, dst, sport, port, seq, ack, ACK, 65535, null));
        }
        return body + "[no FIN]";
    }

    /** An ICMP echo request; the reply's type and source. */
    public static String ping(String addr) throws Exception {
        byte[] icmp = {8, 0, 0, 0, 0x12, 0x34, 0, 1, 'p', 'i', 'n', 'g'};
        Ip4.p16(icmp, 2, Ip4.checksum(icmp, 0, icmp.length));
        send(ip(1, ME, Ip4.ipVal(addr), icmp));
        return icmpReply();
    }

    /** A UDP datagram to a port other than DNS. */
    public static String udp(String addr, int port) throws Exception {
        send(udp(ME, 30000 + RND.nextInt(20000), Ip4.ipVal(addr), port, "hello".getBytes()));
        return icmpReply();
    }

    /** A TCP SYN to the SMTP port. */
    public static String smtp(String addr) throws Exception {
        send(Ip4.tcpPacket(ME, Ip4.ipVal(addr), 40000 + RND.nextInt(20000), 25, 1, 0, SYN, 65535, null));
        return icmpReply();
    }

    private static String icmpReply() throws Exception {
        for (byte[] p; (p = next(10000)) != null; ) {
            if ((p[9] & 0xff) != 1) continue;
            int type = p[20] & 0xff;
            return "icmp " + (type == 0 ? "echo reply" : type == 3 ? "unreachable (code " + p[21] + ")" : "type " + type)
                    + " from " + Ip4.ipStr(Ip4.u32(p, 12));
        }
        return "no icmp answer";
    }

    /** The next TCP segment from src to dport, or null after ms without one. */
    public static byte[] tcpFrom(long src, int dport, int ms) throws Exception {
        for (byte[] p; (p = next(ms)) != null; )
            if ((p[9] & 0xff) == 6 && Ip4.u32(p, 12) == src && Ip4.u16(p, 22) == dport) return p;
        return null;
    }

    public static byte[] udp(long src, int sport, long dst, int dport, byte[] data) {
        byte[] u = new byte[8 + data.length];
        Ip4.p16(u, 0, sport); Ip4.p16(u, 2, dport); Ip4.p16(u, 4, u.length);
        System.arraycopy(data, 0, u, 8, data.length);
        return ip(17, src, dst, u);
    }

    static byte[] ip(int proto, long src, long dst, byte[] body) {
        byte[] p = new byte[20 + body.length];
        p[0] = 0x45; Ip4.p16(p, 2, p.length); p[8] = 64; p[9] = (byte) proto;
        Ip4.p32(p, 12, src); Ip4.p32(p, 16, dst);
        Ip4.p16(p, 10, Ip4.checksum(p, 0, 20));
        System.arraycopy(body, 0, p, 20, body.length);
        return p;
    }

    private static DatagramChannel tun() {
        DatagramChannel t = TunDevice.peer();
        if (t == null) throw new IllegalStateException("no tun yet: connect first");
        return t;
    }

    public static void send(byte[] p) throws Exception { tun().write(ByteBuffer.wrap(p)); }

    /** The next packet the app wrote, or null after ms without one. */
    public static byte[] next(int ms) throws Exception {
        DatagramSocket s = tun().socket();
        s.setSoTimeout(ms);
        DatagramPacket d = new DatagramPacket(new byte[65536], 65536);
        try { s.receive(d); } catch (SocketTimeoutException e) { return null; }
        return Arrays.copyOf(d.getData(), d.getLength());
    }
}
