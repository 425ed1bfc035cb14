/*
 * Reads and writes big-endian 16- and 32-bit fields in byte arrays, converts between dotted
 * strings and 32-bit values held in long, computes the Internet checksum and builds whole IPv4 TCP
 * and ICMP packets with fixed 20-byte headers. Addresses travel as long so values above 0x7FFFFFFF
 * stay positive.
 */
package com.tordarel.app;

/**
 * Minimal IPv4/TCP/ICMP packet helpers and checksums.
 */
public final class Ip4 {

    public static int  u16(byte[] b, int off){ return ((b[off]&0xff)<<8)|(b[off+1]&0xff); }
    public static long u32(byte[] b, int off){
        return ((long)(b[off]&0xff)<<24)|((long)(b[off+1]&0xff)<<16)|((long)(b[off+2]&0xff)<<8)|((long)(b[off+3]&0xff));
    }
    public static void p16(byte[] b, int off, int v){ b[off]=(byte)(v>>8); b[off+1]=(byte)v; }
    /**
     * Keeps only the low 32 bits of v.
     */
    public static void p32(byte[] b, int off, long v){
        b[off]=(byte)(v>>24); b[off+1]=(byte)(v>>16); b[off+2]=(byte)(v>>8); b[off+3]=(byte)v;
    }
    public static String ipStr(long ip){
        return ((ip>>24)&0xff)+"."+((ip>>16)&0xff)+"."+((ip>>8)&0xff)+"."+(ip&0xff);
    }
    /**
     * Gives 0 unless there are exactly four parts; a non-numeric part throws
     * NumberFormatException, and parts are not range-checked.
     */
    public static long ipVal(String s){
        String[] p = s.split("\\.");
        if (p.length!=4) return 0;
        return (Long.parseLong(p[0])<<24)|(Long.parseLong(p[1])<<16)|(Long.parseLong(p[2])<<8)|Long.parseLong(p[3]);
    }
    // one's-complement checksum over b[start..start+len)
    public static int checksum(byte[] b, int start, int len){
        // Adds 16-bit big-endian words, pads an odd last byte with a zero low byte, folds carries
        // back in and complements, e.g. 0xFFFF + 0x0002 = 0x10001 folds to 0x0002 and returns
        // 0xFFFD.
        long sum = 0;
        for (int i=0;i<len-1;i+=2) sum += ((b[start+i]&0xff)<<8)+(b[start+i+1]&0xff);
        if (len % 2 == 1) sum += (b[start+len-1]&0xff)<<8;
        while (sum >> 16 !=0) sum = (sum & 0xffff) + (sum >> 16);
        return (int)((~sum) & 0xffff);
    }

    // Build an IPv4 + TCP packet. flags: SYN=0x02 ACK=0x10 PSH=0x08 RST=0x04 FIN=0x01.
    public static byte[] tcpPacket(long srcIp, long dstIp, int srcPort, int dstPort,
                                   long seq, long ack, int flags, int window, byte[] payload){
        // Fixed 20-byte IP and 20-byte TCP headers with no options, then the payload.
        int payLen = payload == null ? 0 : payload.length;
        int tcpLen = 20 + payLen;
        int total = 20 + tcpLen;
        byte[] p = new byte[total];
        p[0] = 0x45; p[1] = 0x00;
        p16(p, 2, total);
        // Random ID; 0x40 in byte 6 sets Don't Fragment.
        p[4] = (byte)(Math.random()*255); p[5]=0; p[6]=0x40; p[7]=0x00;
        p[8] = 0x40; p[9] = 0x06; // ttl, tcp
        p32(p, 12, srcIp);
        p32(p, 16, dstIp);
        // pseudo-header checksum
        long pseudo = (srcIp>>16)+(srcIp&0xffff)+(dstIp>>16)+(dstIp&0xffff)+0x06L+tcpLen;
        // tcp header
        p16(p, 20, srcPort);
        p16(p, 22, dstPort);
        p32(p, 24, seq);
        p32(p, 28, ack);
        p[32] = 0x50;            // data offset 5
        p[33] = (byte)flags;
        p16(p, 34, window);
        // The checksum field is zeroed here so the sum below starts from zero in that spot.
        p[36]=0; p[37]=0; p16(p, 38, 0); // urgent
        if (payLen>0) System.arraycopy(payload, 0, p, 40, payLen);
        // tcp checksum over pseudo + tcp
        long sum = pseudo;
        for (int i=20;i<total-1;i+=2) sum += u16(p, i)&0xffff;
        // An odd TCP length pads the last byte as a high byte, as checksum does.
        if ((total-20)%2==1) sum += (p[total-1]&0xff)<<8;
        while (sum>>16!=0) sum = (sum & 0xffff) + (sum>>16);
        p16(p, 36, (int)((~sum)&0xffff));
        // ip checksum
        p16(p, 10, checksum(p, 0, 20));
        return p;
    }

    // ICMP Destination Unreachable (type 3, code 1 = host unreachable) for srcIp->dstIp
    public static byte[] icmpUnreachable(long srcIp, long dstIp, byte[] orig28){
        // 28 is the 20-byte IP header plus the 8-byte ICMP header; at most 28 bytes of orig28
        // follow: its IP header and the first 8 bytes of its data.
        int total = 28 + Math.min(28, orig28==null?0:orig28.length);
        byte[] p = new byte[total];
        p[0] = 0x45; p[1] = 0;
        p16(p, 2, total);
        p[8] = 0x40; p[9] = 0x01;
        p32(p, 12, srcIp);
        p32(p, 16, dstIp);
        // Type 3 code 1 is Destination Unreachable, host unreachable.
        p[20] = 3; p[21] = 1;
        p16(p, 22, 0);
        if (orig28 != null){
            System.arraycopy(orig28, 0, p, 28, Math.min(28, orig28.length));
        }
        p16(p, 10, checksum(p, 0, 20));
        p16(p, 24, checksum(p, 20, total-20));
        return p;
    }
}
