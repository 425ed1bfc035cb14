/*
 * Stands in for the remote end of one client TCP connection read from the TUN device. It answers
 * the handshake itself and forwards client payload to an outbound stream that VpnController opens
 * on the first data. Bytes coming back are wrapped into TCP segments and written through TunPump.
 * onPacket runs under the object lock on TunPump's reader thread, while a per-flow daemon thread
 * runs pumpRemote and timer threads call close, so seqNum and ackNum are touched from several
 * threads. close removes the flow from TunPump's table, so a later packet on the same addresses and
 * ports starts a fresh TcpFlow.
 */
package com.tordarel.app;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One client TCP connection seen on TUN. Terminates the 3-way handshake locally,
 * then pumps the payload to the outbound veil session.
 */
public class TcpFlow {

  /**
   * Bit values of the TCP flags byte at header offset 13.
   */
  public static final int FIN = 0x01, SYN = 0x02, RST = 0x04, PSH = 0x08, ACK = 0x10;

  /** what a flow needs to know about its destination + how to dial it */
  public static class Dst {
    public final String host; public final int port;
    public Dst(String h, int p) { host=h; port=p; }
  }

  public final TunPump pump;
  public final long srcIp; public final int sport;   // client
  public final long dstIp; public final int dport;   // target

  /**
   * Advanced by one for our SYN and our FIN, and by each chunk length pumpRemote sends.
   */
  private long seqNum;   // next seq WE send
  private long ackNum;   // next seq WE expect from client
  private int peerWindow = 65535;
  private long sndUna;   // oldest seq the client has not acked yet
  /** Guards sndUna and peerWindow; pumpRemote waits on it while the client's window is full. */
  private final Object wnd = new Object();
  private boolean synSent, finSent, closed;
  public volatile long lastActive;

  private OutputStream remoteOut; private InputStream remoteIn;
  private Thread readThread;
  private final AtomicBoolean running = new AtomicBoolean(true);
  private boolean dialFailed;
  private String dstHost;

  public TcpFlow(TunPump pump, long srcIp, int sport, long dstIp, int dport) {
    this.pump=pump; this.srcIp=srcIp; this.sport=sport;
    this.dstIp=dstIp; this.dport=dport; this.lastActive=System.currentTimeMillis();
  }

  // ---------- packet sending via TUN ----------
  private void send(long seq, long ack, int flags, byte[] payload) {
    // Addresses and ports are passed target-first, so the segment appears to come from the target
    // to the client; the advertised window is always 65535.
    byte[] ip = Ip4.tcpPacket(dstIp, srcIp, dport, sport, seq, ack, flags ,
      65535, payload);
    pump.write(ip);
  }
  private void rst() { send(seqNum, ackNum, RST|ACK, null); }

  // ---------- inbound: packet from the app ----------
  // so = offset of the TCP header, ipLen = length of the whole IP packet
  public synchronized void onPacket(byte[] buf , int so , int ipLen) {
    if (closed) return;
    lastActive=System.currentTimeMillis();
    // Header lengths come from 4-byte-word nibbles: 0x45 in byte 0 gives ihl 20, 0x50 in TCP byte
    // 12 gives tcpLen 20, so a 60-byte packet carries 60-20-20 = 20 payload bytes; a negative
    // result is clamped to 0.
    int ihl=(buf[0]&0x0f)*4;
    int tcpLen=((buf[so+12]&0xff)>>4)*4;
    int flags=buf[so+13]&0xff;
    long seq=Ip4.u32(buf, so+4);
    int wndRaw=Ip4.u16(buf, so+14);  // peer receive window
    // The client's ack and window bound what pumpRemote may send; a zero window stops it.
    if ((flags&ACK)!=0) {
      synchronized (wnd) { sndUna=Ip4.u32(buf, so+8); peerWindow=wndRaw; wnd.notifyAll(); }
    }
    int payOff=so+tcpLen, payLen=ipLen-ihl-tcpLen; if(payLen<0)payLen=0;

    if ((flags&SYN)!=0 && !synSent) {                // SYN  -> open + SYN-ACK
      synSent=true;
      // Initial sequence lies in 0x1000 to 0x1000+1048575.
      seqNum = 0x1000 + (long)(Math.random()*1_048_576);  // our initial seq
      // The client's SYN consumes one sequence number, so we expect seq+1 next.
      ackNum = seq+1;
      send(seqNum, ackNum, SYN|ACK, null); seqNum++;     // we consume one seq for SYN
      // payload on initial SYN is unusual; handle anyway
      if (payLen>0) feedRemote(buf, payOff, payLen);
      return;
    }
    // A repeated SYN means our SYN-ACK was lost: it is sent again with the same sequence.
    if ((flags&SYN)!=0 && !established) { send(seqNum-1, ackNum, SYN|ACK, null); return; }
    if ((flags&RST)!=0) { close(true); return; }

    // final ACK of handshake usually has no payload; a FIN goes on to the FIN handling below
    if ((flags&ACK)!=0 && payLen==0 && (flags&FIN)==0) {
      // A pure ACK only marks the flow established; it never reaches the remote.
      if (!established && synSent) established=true;
      return;
    }

    if (payLen>0) {
      if (!synSent) { rst(); close(true); return; } // data before SYN -> RST
      established=true;
      // simple in-order accept: bytes before ackNum were received already and are skipped
      long dup = (ackNum - seq) & 0xffffffffL;
      if (dup < payLen) {
        ackNum = (seq+payLen)&0xffffffffL;
        feedRemote(buf, payOff+(int)dup, payLen-(int)dup);
        // ACK back
        send(seqNum, ackNum, ACK, null);
      } else {
        // Segments ahead of ackNum, and whole repeats, are dropped and the current ackNum is
        // repeated.
        send(seqNum, ackNum, ACK, null);
      }
    }
    if ((flags&FIN)!=0) {                            // peer FIN: ack it and close our side
      // The client's FIN consumes one sequence number, so it is acknowledged as ackNum+1.
      ackNum=(ackNum+1)&0xffffffffL;
      send(seqNum, ackNum, ACK, null);
      halfClose();
    }
  }

  // ---------- data path ----------
  private void feedRemote(byte[] buf,int off,int n) {
    try {
      ensureRemote();
      if (remoteOut!=null) {
        // Copied because TunPump reuses buf for its next read.
        byte[] d=new byte[n]; System.arraycopy(buf,off,d,0,n);
        remoteOut.write(d); remoteOut.flush();
      } else {
        // no remote stream -> RST
        send(seqNum, ackNum=(ackNum+n)&0xffffffffL, RST|ACK, null);
        // With no remote stream the flow is reset and torn down instead of buffering.
        close(true);
      }
    } catch (Throwable e) { dialFailed=true; send(seqNum, ackNum, RST|ACK, null); close(true); }
  }

  private void ensureRemote() throws IOException {
    if (remoteOut!=null) return;
    // After one failed dial, later data fails fast without dialing again.
    if (dialFailed) throw new SocketException("dial failed");
    if (dstHost==null) dstHost=Ip4.ipStr(dstIp);
    // A name known to DnsAgent for this address replaces the numeric string.
    String dom=DnsAgent.reverse(dstIp); if (dom!=null) dstHost=dom;
    VpnController.ClientPair cp;
    // Any dial failure becomes an IOException, which feedRemote turns into an RST and close.
    try { cp = VpnController.get().dial(new Dst(dstHost, dport)); }
    catch (Exception e) { throw new IOException(e.getMessage()==null?"dial failed":e.getMessage()); }
    remoteOut=cp.out; remoteIn=cp.in;
    // start pump thread: remote -> TUN
    readThread=new Thread(this::pumpRemote, "flow-"+sport);
    readThread.setDaemon(true); readThread.start();
  }

  private void pumpRemote() {
    // Reads return at most 8000 bytes; the inner loop sends no more than the client's window has
    // room for, and waits for its ACKs to open the window again.
    byte[] b=new byte[8000]; int n;
    try {
      while (running.get() && !closed) {
        n=remoteIn.read(b);
        if (n<=0) break;
        // write over TUN with PSH
        int off=0;
        while (off<n) {
          int chunk;
          synchronized (wnd) {
            long room;
            while ((room=peerWindow - ((seqNum - sndUna) & 0xffffffffL)) <= 0) wnd.wait();
            chunk=(int)Math.min(Math.min(8000, n-off), room);
          }
          byte[] d=new byte[chunk]; System.arraycopy(b, off, d,0,chunk);
          send(seqNum, ackNum, PSH|ACK, d); seqNum+=chunk; off+=chunk;
        }
      }
    } catch (Throwable e) { /* FIN will be sent below */ }
    // Skipped when closeRemote already cleared running, e.g. after halfClose sent our FIN for a
    // client-initiated close.
    if (running.get() && !closed) {
      // send FIN: remote closed cleanly OR error -> both cases clean FIN
      try { send(seqNum, ackNum, FIN|ACK, null); seqNum++; } catch (Throwable e) {}
      finSent=true;
      // safety: close after 4s
      scheduleSelfClose(4000);
    }
  }

  private void halfClose() {
    // Sends our FIN only if pumpRemote has not already sent one, then drops the remote stream and
    // closes after 1.5 s.
    if (!finSent) {
      try { send(seqNum, ackNum, FIN|ACK, null); seqNum++; finSent=true; } catch (Throwable e) {}
    }
    closeRemote();
    scheduleSelfClose(1500);
  }

  private void scheduleSelfClose(final int ms) {
    // close is guarded by the closed flag, so this timer firing after an earlier close does
    // nothing.
    new Thread(() -> { try{Thread.sleep(ms);}catch(Throwable e){} close(true); }).start();
  }

  public void closeRemote() {                      // veil stream cancel
    running.set(false);
    try { if (remoteOut!=null) remoteOut.close(); } catch (Throwable e) {}
    try { if (remoteIn!=null)  remoteIn.close(); } catch (Throwable e) {}
    // Interrupting the reader lets pumpRemote leave its loop once its streams are closed.
    if (readThread!=null) readThread.interrupt();
  }

  public void close(boolean removeFromPump) {
    // Repeat calls from RST handling, timers or TunPump.stop are no-ops.
    if (closed) return;
    closed=true;
    closeRemote();
    pump.removeFlow(srcIp, sport, dstIp, dport);
  }

  private boolean established;
}
