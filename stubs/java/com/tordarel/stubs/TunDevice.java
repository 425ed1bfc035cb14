/*
 * Stand-in TUN device: a Robolectric shadow of VpnService.Builder whose establish() hands out one
 * end of a connected pair of loopback UDP sockets, wrapped in a ParcelFileDescriptor (TunFd). One
 * datagram is one IP packet and reads block, as on a tun fd. The other end, peer(), is where the
 * console and the tests play the device's apps (Device). The address, DNS server and route the
 * service asks for are taken as given (the real Builder parses them with Android-only calls).
 */
package com.tordarel.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class TunDevice {
    private static volatile DatagramChannel tun, peer;
    @RealObject private VpnService.Builder real;

    @Implementation protected VpnService.Builder addAddress(String address, int prefixLength) { return real; }
    @Implementation protected VpnService.Builder addDnsServer(String address) { return real; }
    @Implementation protected VpnService.Builder addRoute(String address, int prefixLength) { return real; }

    /** The device side of the newest tun, or null before the first establish. */
    public static DatagramChannel peer() { return peer; }

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        DatagramChannel a = DatagramChannel.open(), b = DatagramChannel.open();
        a.bind(new InetSocketAddress("127.0.0.1", 0)); b.bind(new InetSocketAddress("127.0.0.1", 0));
        a.connect(b.getLocalAddress()); b.connect(a.getLocalAddress());
        // The app reads and writes the fd itself, as it does a tun fd (needs --add-opens
        // java.base/sun.nio.ch).
        Field f = a.getClass().getDeclaredField("fd"); f.setAccessible(true);
        FileDescriptor fd = (FileDescriptor) f.get(a);
        tun = a; peer = b;
        return new ParcelFileDescriptor(fd);
    }

    /** The app closed the tun: a one-byte datagram wakes its blocked reader, then its end goes. */
    static void closed() {
        DatagramChannel p = peer;
        try { if (p != null) p.write(ByteBuffer.wrap(new byte[1])); } catch (Exception ig) {}
        try { if (tun != null) tun.close(); } catch (Exception ig) {}
    }
}
