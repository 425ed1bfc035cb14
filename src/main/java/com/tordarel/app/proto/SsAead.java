/*
 * Opens a Shadowsocks AEAD connection (the classic salted form) to a node over plain TCP. The
 * master key comes from the password by EVP_BytesToKey with MD5; each direction starts with a
 * random salt, from which HKDF-SHA1 ("ss-subkey") derives that direction's subkey. Data travels in
 * chunks of [sealed 2-byte length][sealed payload of at most 0x3FFF bytes], each seal or open
 * stepping a 12-byte little-endian nonce. The first payload sent is the target as a SOCKS address.
 */
package com.tordarel.app.proto;

import com.tordarel.app.Node;
import com.tordarel.app.net.Tls;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Shadowsocks AEAD client: aes-128-gcm, aes-256-gcm, chacha20-ietf-poly1305. */
public final class SsAead extends BaseClient {
    private static final int TAG = 16, MAX = 0x3FFF;
    public SsAead(Node n) { super(n); }

    @Override
    public Client.Channel dial(Node n, String host, int port) throws Exception {
        if (n == null) n = this.n;
        String m = n.method == null ? "" : n.method.toLowerCase();
        final boolean chacha = m.equals("chacha20-ietf-poly1305");
        int keyLen = m.equals("aes-128-gcm") ? 16 : (m.equals("aes-256-gcm") || chacha) ? 32 : 0;
        if (keyLen == 0) throw new Exception("unsupported ss method: " + n.method);
        byte[] key = bytesToKey(n.password == null ? "" : n.password, keyLen);
        Socket s = Tls.tcp(n.host, n.port, 12000);
        try {
            OutputStream out = new SealOut(s.getOutputStream(), new Aead(key, chacha));
            out.write(addr(host, 3, port)); out.flush();
            return new Client.Channel(new OpenIn(s.getInputStream(), new Aead(key, chacha)), out);
        } catch (Exception e) { try { s.close(); } catch (Throwable ig) {} throw e; }
    }

    /** EVP_BytesToKey with MD5 and no salt: D(i) = MD5(D(i-1) + password), joined to keyLen. */
    static byte[] bytesToKey(String password, int keyLen) throws Exception {
        byte[] pw = password.getBytes("UTF-8"), key = new byte[keyLen], d = new byte[0];
        MessageDigest md = MessageDigest.getInstance("MD5");
        for (int got = 0; got < keyLen; got += d.length) {
            md.update(d); d = md.digest(pw);
            System.arraycopy(d, 0, key, got, Math.min(d.length, keyLen - got));
        }
        return key;
    }

    /** One direction's cipher state: master key, subkey from the salt, nonce counter. */
    static final class Aead {
        final byte[] key; final boolean chacha; final byte[] nonce = new byte[12];
        Cipher c; SecretKeySpec sub;
        Aead(byte[] key, boolean chacha) { this.key = key; this.chacha = chacha; }

        /** HKDF-SHA1 (RFC 5869) of the master key with this salt and info "ss-subkey". */
        void salt(byte[] salt) throws GeneralSecurityException {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(salt, "HmacSHA1"));
            byte[] prk = mac.doFinal(key), okm = new byte[key.length], t = new byte[0];
            mac.init(new SecretKeySpec(prk, "HmacSHA1"));
            for (int i = 1, got = 0; got < okm.length; i++, got += t.length) {
                mac.update(t); mac.update("ss-subkey".getBytes()); mac.update((byte) i);
                t = mac.doFinal();
                System.arraycopy(t, 0, okm, got, Math.min(t.length, okm.length - got));
            }
            sub = new SecretKeySpec(okm, chacha ? "ChaCha20" : "AES");
            c = Cipher.getInstance(chacha ? "ChaCha20/Poly1305/NoPadding" : "AES/GCM/NoPadding");
        }

        byte[] run(int mode, byte[] b, int off, int len) throws GeneralSecurityException {
            c.init(mode, sub, chacha ? new IvParameterSpec(nonce) : new GCMParameterSpec(TAG * 8, nonce));
            byte[] r = c.doFinal(b, off, len);
            for (int i = 0; i < nonce.length && ++nonce[i] == 0; i++) {}
            return r;
        }
    }

    static final class SealOut extends OutputStream {
        final OutputStream out; final Aead a; boolean salted;
        SealOut(OutputStream out, Aead a) { this.out = out; this.a = a; }
        @Override public void write(int b) throws IOException { write(new byte[]{(byte) b}, 0, 1); }
        @Override public void write(byte[] b, int off, int len) throws IOException {
            try {
                if (!salted) {
                    byte[] salt = new byte[a.key.length]; new SecureRandom().nextBytes(salt);
                    a.salt(salt); out.write(salt); salted = true;
                }
                while (len > 0) {
                    int n = Math.min(len, MAX);
                    out.write(a.run(Cipher.ENCRYPT_MODE, new byte[]{(byte) (n >> 8), (byte) n}, 0, 2));
                    out.write(a.run(Cipher.ENCRYPT_MODE, b, off, n));
                    off += n; len -= n;
                }
            } catch (GeneralSecurityException e) { throw new IOException(e); }
        }
        @Override public void flush() throws IOException { out.flush(); }
        @Override public void close() throws IOException { out.close(); }
    }

    static final class OpenIn extends InputStream {
        final DataInputStream in; final Aead a; byte[] cur; int pos;
        OpenIn(InputStream in, Aead a) { this.in = new DataInputStream(in); this.a = a; }
        @Override public int read() throws IOException { byte[] one = new byte[1]; return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF; }
        /** End of stream before a chunk starts is a clean end; a bad tag throws. */
        @Override public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) return 0;
            try {
                while (cur == null || pos >= cur.length) {
                    if (a.c == null) { byte[] salt = new byte[a.key.length]; if (!fill(salt)) return -1; a.salt(salt); }
                    byte[] lb = new byte[2 + TAG]; if (!fill(lb)) return -1;
                    byte[] l = a.run(Cipher.DECRYPT_MODE, lb, 0, lb.length);
                    byte[] p = new byte[(((l[0] & 0xFF) << 8) | (l[1] & 0xFF)) + TAG]; in.readFully(p);
                    cur = a.run(Cipher.DECRYPT_MODE, p, 0, p.length); pos = 0;
                }
            } catch (GeneralSecurityException e) { throw new IOException(e); }
            int n = Math.min(len, cur.length - pos);
            System.arraycopy(cur, pos, b, off, n); pos += n;
            return n;
        }
        private boolean fill(byte[] b) throws IOException {
            try { in.readFully(b); return true; } catch (EOFException e) { return false; }
        }
        @Override public void close() throws IOException { in.close(); }
    }
}
