/*
 * The one contract every protocol client keeps: dial opens a connection through a proxy node to a
 * target host and port and hands back the two byte streams of that connection, already past any
 * request the protocol needs, so callers simply write payload and read what the target answers.
 */
package com.tordarel.app.proto;

import com.tordarel.app.Node;

import java.io.InputStream;
import java.io.OutputStream;

/** A proxy protocol client. */
public interface Client {
    Channel dial(Node n, String host, int port) throws Exception;

    /** The two streams of one dialed connection. */
    final class Channel {
        public final InputStream in;
        public final OutputStream out;
        public Channel(InputStream in, OutputStream out) { this.in = in; this.out = out; }
    }
}
