/*
 * Stand-in part of the host: a ParcelFileDescriptor shadow that can stand on a socket's file
 * descriptor, as a TUN fd does on a device; TunDevice makes such descriptors. Any other
 * descriptor behaves as Robolectric's own shadow makes it.
 */
package com.tordarel.stubs;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class TunFd extends ShadowParcelFileDescriptor {
    private FileDescriptor socketFd;

    @Implementation
    protected void __constructor__(FileDescriptor fd, FileDescriptor commChannel) { socketFd = fd; }

    @Implementation @Override
    protected FileDescriptor getFileDescriptor() { return socketFd != null ? socketFd : super.getFileDescriptor(); }

    @Implementation @Override
    protected void close() throws IOException {
        if (socketFd == null) { super.close(); return; }
        TunDevice.closed();
    }
}
