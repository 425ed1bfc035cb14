/*
 * Answers DNS queries captured from the TUN device locally instead of forwarding them: A queries
 * get an address from a private pool, while AAAA and every other type get an empty answer. handle
 * parses the query, asks allocFake for a per-host address, remembers it in cache and builds the
 * reply with buildResp, which sendUdp wraps in UDP and IPv4 headers before writing it to the
 * TunPump. The static fake2host and host2fake maps are shared across threads, so reverse can later
 * map a pool address a client connects to back to the hostname it asked for. resolveOverTunnel,
 * dnsQuery and parseA form a separate DNS-over-TCP lookup through the current node.
 */
package com.tordarel.app;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Intercepts DNS queries read from the TUN. A-queries get a fake IP allocated
 * from a private pool; {@link #reverse(long)} maps such an IP back to its host.
 */
public final class DnsAgent {

    private static final long POOL_BASE = 0xA0B0000L; // 10.11.0.0/16 fake pool
    /**
     * Next pool index. Only its low byte is used, and it runs 2..254 and then wraps to 2 (1 is the
     * tun's own address and DNS server), so at most 253 hosts get distinct addresses before an
     * index is handed out again; the host that held it then loses it.
     */
    private static int nextIdx = 2;
    /**
     * Reverse and forward views of the same mapping, always written together under the class lock
     * in allocFake.
     */
    private static final Map<Long,String> fake2host = new ConcurrentHashMap<>();
    private static final Map<String,Long> host2fake = new ConcurrentHashMap<>();
    /**
     * Hostname to the four big-endian address bytes, filled on the first A query for that host.
     */
    private static final Map<String,byte[]> cache = new ConcurrentHashMap<>();

    // host for a fake IP, or null if not a DNS-allocated pool IP
    public static String reverse(long fakeIp){ return fake2host.get(fakeIp); }

    // Handle one DNS query (UDP payload from the TUN). Replies via pump with the
    // response addressed back to the client (clientIp/clientPort are the original src).
    public static void handle(Context ctx, TunPump pump, byte[] q,
                              long clientIp, int clientPort, long serverFakeIp){
        try {
            // QDCOUNT is header bytes 4–5; a query with zero or several questions gets no reply at
            // all.
            int qdcount = ((q[4]&0xff)<<8)|(q[5]&0xff);
            if (qdcount != 1) return;
            // parse qname
            StringBuilder sb = new StringBuilder();
            int qoff = 12;
            while (true){
                int len = q[qoff] & 0xff;
                if (len == 0){ qoff++; break; }
                sb.append(new String(q, qoff+1, len, "UTF-8")).append('.');
                qoff += len + 1;
            }
            int qtype = ((q[qoff]&0xff)<<8)|(q[qoff+1]&0xff);
            // The reply carries the header and question alone: records after the question, such
            // as an EDNS OPT record, are cut off and their counts zeroed, so the answer follows
            // the question directly.
            q = java.util.Arrays.copyOf(q, qoff + 4); q[8] = q[9] = q[10] = q[11] = 0;
            String host = sb.toString();
            if (host.endsWith(".")) host = host.replaceAll("\\.$","");
            host = host.toLowerCase();

            byte[] resp = null;
            // QTYPE 28 is AAAA, 1 is A.
            if (qtype == 28){
                // AAAA: return empty answer (NODATA) so clients fall back to v4
                resp = buildResp(q, false, null, 0);
            } else if (qtype == 1){
                byte[] cached = cache.get(host);
                if (cached != null){
                    // Rebuilds the address allocFake gave this host earlier and answers it with a
                    // TTL of 300 seconds.
                    long ip = Ip4.u32(cached, 0);
                    // build answer with that ip
                    byte[] r = buildResp(q, true, ip, 300);
                    sendUdp(pump, r, clientIp, clientPort, serverFakeIp);
                    return;
                }
                // allocFake returns the existing address when the host already has one, so the
                // answer stays the same even without the cache entry.
                long fakeIp = allocFake(host, 0);
                // store fake ip for host so repeated queries return same ip
                byte[] ipbytes = new byte[4];
                // Big-endian split, e.g. 0x0A0B0002 gives the bytes 10, 11, 0, 2.
                ipbytes[0]=(byte)(fakeIp>>24); ipbytes[1]=(byte)(fakeIp>>16);
                ipbytes[2]=(byte)(fakeIp>>8); ipbytes[3]=(byte)(fakeIp);
                cache.put(host, ipbytes);
                byte[] r = buildResp(q, true, fakeIp, 300);
                sendUdp(pump, r, clientIp, clientPort, serverFakeIp);
                return;
            } else {
                // other qtypes: empty answer
                resp = buildResp(q, false, null, 0);
            }
            // The A branch sends and returns on its own, so only empty answers reach this send.
            if (resp != null) sendUdp(pump, resp, clientIp, clientPort, serverFakeIp);
        } catch (Throwable ignored){}
    }

    private static long allocFake(String host, int ignored){
        synchronized(DnsAgent.class){
            if (host2fake.containsKey(host)) return host2fake.get(host);
            long ip = POOL_BASE | (nextIdx & 0xff);
            nextIdx++;
            if (nextIdx > 254) nextIdx = 2;
            String old = fake2host.get(ip);
            if (old != null) { host2fake.remove(old); cache.remove(old); }
            fake2host.put(ip, host);
            host2fake.put(host, ip);
            return ip;
        }
    }

    // Resolve host through the node with DNS-over-TCP (returns dotted ipv4 or null)
    private static String resolveOverTunnel(Context ctx, String host){
        // Returns null with no current node, a failed dial, a short read, a reply length outside
        // 12..4096 or any exception, so callers see only null, never an error.
        if (VpnController.get().currentNode() == null) return null;
        try {
            VpnController.ClientPair cp = VpnController.get().dialDns(host);
            if (cp == null) return null;
            byte[] q = dnsQuery(host);
            // DNS over TCP: 2-byte length prefix
            byte[] framed = new byte[q.length + 2];
            // DNS over TCP prefixes the message with its length as two big-endian bytes.
            framed[0]=(byte)(q.length>>8); framed[1]=(byte)(q.length);
            System.arraycopy(q, 0, framed, 2, q.length);
            cp.out.write(framed); cp.out.flush();
            // read 2-byte length + response
            byte[] lb = new byte[2];
            if (!readFull(cp.in, lb)) return null;
            int rlen = ((lb[0]&0xff)<<8)|(lb[1]&0xff);
            // 12 is the smallest possible DNS header; 4096 caps the buffer allocated from a
            // peer-supplied length.
            if (rlen < 12 || rlen > 4096) return null;
            byte[] resp = new byte[rlen];
            if (!readFull(cp.in, resp)) return null;
            try { cp.out.close(); } catch(Throwable ignored){}
            return parseA(resp, host);
        } catch (Throwable t){ return null; }
    }

    /**
     * Loops because one read may return fewer bytes than asked; end of stream or an error gives
     * false, so a partial reply is never parsed.
     */
    private static boolean readFull(java.io.InputStream in, byte[] b){
        try {
            int read = 0;
            while (read < b.length){
                int n = in.read(b, read, b.length - read);
                if (n <= 0) return false;
                read += n;
            }
            return true;
        } catch (Throwable t){ return false; }
    }

    private static byte[] dnsQuery(String host){
        java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
        // ID
        byte[] id = new byte[2]; new java.security.SecureRandom().nextBytes(id);
        bo.write(id[0]); bo.write(id[1]);
        // flags: recursion desired
        bo.write(0x01); bo.write(0x00);
        // qdcount=1
        bo.write(0x00); bo.write(0x01);
        // ancount=0, nscount=0, arcount=0
        bo.write(0); bo.write(0); bo.write(0); bo.write(0); bo.write(0); bo.write(0);
        // Each label becomes a length byte followed by its bytes, e.g. "a.bc" gives 1 a 2 b c, and
        // the zero written next ends the name.
        for (String label : host.split("\\.")){
            bo.write(label.length());
            try { bo.write(label.getBytes("UTF-8")); } catch(Throwable ignored){}
        }
        bo.write(0);
        bo.write(0x00); bo.write(0x01); // qtype A
        bo.write(0x00); bo.write(0x01); // qclass IN
        return bo.toByteArray();
    }

    /**
     * Skips every question, then returns the first answer with type A and four data bytes as
     * dotted text; other records such as CNAME are stepped over by their RDLENGTH. Any
     * out-of-range index gives null.
     */
    private static String parseA(byte[] b, String host){
        try {
            int qd = ((b[4]&0xff)<<8)|(b[5]&0xff);
            int an = ((b[6]&0xff)<<8)|(b[7]&0xff);
            int o = 12;
            // skip questions
            for (int i=0;i<qd;i++){
                while (o < b.length && (b[o]&0xff)!=0) o += (b[o]&0xff) + 1;
                // Plus 5 passes the zero terminator and the two-byte QTYPE and QCLASS.
                o += 5;
            }
            // read answers
            for (int i=0;i<an;i++){
                // name (may compress)
                if ((b[o]&0xc0)==0xc0) o += 2;
                else { while ((b[o]&0xff)!=0) o += (b[o]&0xff)+1; o += 1; }
                // After the name come TYPE(2) CLASS(2) TTL(4) RDLENGTH(2), so RDLENGTH is at o+8
                // and the data begins at o+10.
                int rtype = ((b[o]&0xff)<<8)|(b[o+1]&0xff);
                int rdlen = ((b[o+8]&0xff)<<8)|(b[o+9]&0xff);
                o += 10;
                if (rtype == 1 && rdlen == 4){
                    return ((b[o]&0xff)+"."+(b[o+1]&0xff)+"."+(b[o+2]&0xff)+"."+(b[o+3]&0xff));
                }
                o += rdlen;
            }
        } catch(Throwable ignored){}
        return null;
    }

    /**
     * Copies the whole query so the ID and question carry over, sets QR and RA in the flags and
     * ANCOUNT to 1 or 0, and for A appends one record whose name is pointer 0xC00C back to the
     * question at offset 12. An exception returns null, which sendUdp ignores.
     */
    private static byte[] buildResp(byte[] q, boolean answerA, Long answerIp, int ttl){
        java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
        try {
            bo.write(q, 0, q.length);
            byte[] h = bo.toByteArray();
            // flags -> response, recursion available
            h[2] |= 0x80; // QR
            h[3] |= 0x80; // RA
            // ancount in the header, then the answer after the copied query
            h[6] = 0x00; h[7] = (byte)(answerA ? 0x01 : 0x00);
            java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
            o.write(h, 0, h.length);
            if (answerA){
                o.write(0xc0); o.write(0x0c); // pointer to qname (offset 12)
                o.write(0x00); o.write(0x01); // type A
                o.write(0x00); o.write(0x01); // class IN
                // TTL as four big-endian bytes.
                o.write((ttl>>24)&0xff); o.write((ttl>>16)&0xff); o.write((ttl>>8)&0xff); o.write(ttl&0xff);
                o.write(0x00); o.write(0x04); // rdlength
                // Unboxed only when answerA is true; the empty-answer callers pass null.
                long ip = answerIp;
                o.write((int)((ip>>24)&0xff)); o.write((int)((ip>>16)&0xff));
                o.write((int)((ip>>8)&0xff)); o.write((int)(ip&0xff));
            }
            return o.toByteArray();
        } catch(Throwable t){ return null; }
    }

    /**
     * Source port 53 and source address serverFakeIp mirror the query's destination so the client
     * matches the reply to its request.
     */
    private static void sendUdp(TunPump pump, byte[] payload, long toIp, int toPort, long fromIp){
        if (payload == null) return;
        // UDP header
        int ulen = 8 + payload.length;
        byte[] u = new byte[ulen];
        Ip4.p16(u, 0, 53);          // src port
        Ip4.p16(u, 2, toPort);      // dst port (client)
        Ip4.p16(u, 4, ulen);
        // A zero UDP checksum means no checksum for IPv4.
        Ip4.p16(u, 6, 0);
        System.arraycopy(payload, 0, u, 8, payload.length);
        // IP header
        int total = 20 + ulen;
        byte[] ip = new byte[total];
        // 0x45 is version 4 with a 20-byte header; TTL 64, protocol 17.
        ip[0] = 0x45; ip[8] = 64; ip[9] = 17; // proto UDP
        Ip4.p16(ip, 2, total);
        Ip4.p32(ip, 12, fromIp);   // src = DNS server fake ip
        Ip4.p32(ip, 16, toIp);     // dst = client
        System.arraycopy(u, 0, ip, 20, ulen);
        // The IP header checksum must be summed with its own field at zero.
        Ip4.p16(ip, 10, 0); Ip4.p16(ip, 26, 0);
        Ip4.p16(ip, 10, Ip4.checksum(ip,0,20));
        pump.write(ip);
    }
}
