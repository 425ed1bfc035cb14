/*
 * Runs on its own thread, reading one IPv4 packet per TUN read and routing it by protocol. TCP
 * goes by its addresses and ports to a TcpFlow created on first sight; UDP to port 53 has its
 * payload handed to DnsAgent; ICMP echo requests are answered in place. Other UDP and new TCP to
 * ports 25 or 587 get an ICMP unreachable built by Ip4. write is the one path back into TUN, used
 * by flows, DNS and replies, and counts downBytes, while upBytes counts every read. stop ends the
 * loop, closes every flow, then closes the streams and the fd.
 */
package com.tordarel.app;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads IP packets from the TUN fd and dispatches them: TCP to flows, DNS to
 * DnsAgent, ICMP echo answered locally, other UDP rejected.
 */
public class TunPump implements Runnable {
  private final VpnService svc; private final ParcelFileDescriptor tun;
  private final FileInputStream in; private final FileOutputStream out;
  private volatile boolean running=true;
  /**
   * Keyed by both addresses and both ports (see key).
   */
  private final Map<String, TcpFlow> flows = new ConcurrentHashMap<>();

  // Byte counters.
  private static volatile long upBytes, downBytes;
  /**
   * Counters are static, shared by all instances, and reset to zero by each constructor.
   */
  public static long upBytes() { return upBytes; }
  public static long downBytes() { return downBytes; }

  public TunPump(VpnService svc, ParcelFileDescriptor tun) {
    this.svc=svc; this.tun=tun;
    this.in=new FileInputStream(tun.getFileDescriptor());
    this.out=new FileOutputStream(tun.getFileDescriptor());
    upBytes=0; downBytes=0;
  }

  // public so TcpFlow can inject its generated packets
  public void write(byte[] pkt) { try { out.write(pkt); out.flush(); downBytes+=pkt.length; } catch (Throwable e) {} }
  public void removeFlow(long src, int sport, long dst, int dport) { flows.remove(key(src,sport,dst,dport)); }

  @Override public void run() {
    byte[] buf=new byte[65536];
    while (running) {
      try {
        int n=in.read(buf);   // blocking TUN read
        // Empty reads are skipped and the loop keeps reading.
        if (n<=0) continue;
        upBytes+=n;
        int ver=(buf[0]>>4)&0xf;
        // Anything not IPv4 or shorter than a 20-byte IP header is dropped.
        if (ver==4 && n>=20) handleIp4(buf, n);
        // IPv6: silently drop.
      } catch (Throwable e) { /* error inside fd during teardown */ }
    }
  }

  /**
   * Client address and port, then target address and port, e.g. "167444481:40000>168493058:443".
   */
  private static String key(long src, int sport, long dst, int dport) { return src+":"+sport+">"+dst+":"+dport; }

  private void handleIp4(byte[] buf, int n) {
    try {
      int ihl=(buf[0]&0x0f)*4;
      if (n<ihl) return;
      int proto=buf[9]&0xff;
      long src=Ip4.u32(buf,12), dst=Ip4.u32(buf,16);
      if (proto==6) {                                     // TCP
        // Requires at least a minimal 20-byte TCP header after the IP header.
        if (n < ihl+20) return;
        int sport=Ip4.u16(buf,ihl), dport=Ip4.u16(buf,ihl+2);
        if (sport==0||dport==0) return;
        String k=key(src, sport, dst, dport);
        TcpFlow f=flows.get(k);
        if (f==null) {
          // new flow; SMTP ports are blocked
          if (dport==25||dport==587) { reject(buf, ihl, n); return; }
          f=new TcpFlow(this, src, sport, dst, dport);
          // The SMTP check applies only to new flows; an existing flow keeps receiving its
          // packets.
          flows.put(k, f);
        }
        f.onPacket(buf, ihl, n);
      } else if (proto==17) {                             // UDP
        if (n<ihl+8) return;
        int udpLen=Ip4.u16(buf,ihl+4), dport=Ip4.u16(buf,ihl+2), sport=Ip4.u16(buf,ihl);
        if (dport==53 && udpLen>=8) {
          // DNS payload length is the UDP length minus its 8-byte header, e.g. udpLen 40 gives 32
          // bytes, copied only if that many bytes were actually received.
          int dns=udpLen-8;
          if (dns<=n-ihl-8) {
            byte[] dq=new byte[dns]; System.arraycopy(buf, ihl+8, dq, 0, dns);
            DnsAgent.handle(svc, this, dq, src, sport, dst);
          }
        } else if (dport!=53 && n>=ihl+8) {
          // any other UDP: reject with ICMP unreachable
          reject(buf, ihl, n);
        }
      } else if (proto==1) {                              // ICMP: answer echo requests locally
        if (n>=ihl+8 && (buf[ihl]&0xff)==8) {             // type 8 = Echo-Request
          // The copy keeps identifier, sequence and data; only the type byte, length, addresses
          // and both checksums change.
          byte[] reply=new byte[n]; System.arraycopy(buf,0,reply,0,n);
          reply[ihl]=0;                                   // type 0 = Echo-Reply (RFC 792)
          // set total length, swap src/dst IP
          Ip4.p16(reply,2,n);
          Ip4.p32(reply,12,dst); Ip4.p32(reply,16,src);
          // recalc IP checksum
          Ip4.p16(reply,10,0);
          // The checksum field is zeroed first so it is not included; the sum covers the whole
          // header, options included.
          Ip4.p16(reply,10,Ip4.checksum(reply,0,ihl));
          // recalc ICMP checksum
          Ip4.p16(reply,ihl+2,0);
          // The ICMP checksum covers the whole message from ihl to n.
          Ip4.p16(reply,ihl+2,Ip4.checksum(reply,ihl,n-ihl));
          write(reply);
        }
      }
    } catch (Throwable e) { /* never crash the caller on a bad packet */ }
  }

  private void reject(byte[] buf,int ihl,int n) {
    // Respond with ICMP unreachable
    byte[] ip=new byte[n]; System.arraycopy(buf, 0, ip, 0, n);
    // The error is addressed back to the sender, from the packet's original destination.
    write(Ip4.icmpUnreachable(Ip4.u32(ip,16), Ip4.u32(ip,12), ip));
  }

  public void stop() {
    running=false;
    // Each close calls removeFlow during this iteration, which ConcurrentHashMap tolerates.
    for (TcpFlow f : flows.values()) f.close(true);
    flows.clear();
    try { in.close(); } catch (Throwable e) {}
    try { out.close(); } catch (Throwable e) {}
    try { tun.close(); } catch (Throwable e) {}
  }
}
