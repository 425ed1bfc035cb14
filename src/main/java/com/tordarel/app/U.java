/*
 * Static helpers for hex, Base64 via android.util.Base64, unpadded base32, random version-4 UUID
 * strings, SHA-256 hex and HMAC-SHA256. The Base64, digest and MAC helpers catch every failure and
 * return an empty or fixed value instead of throwing.
 */
package com.tordarel.app;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Tiny codecs: hex, Base64 (url-safe + lenient), base32, uuid */
public final class U {
  private static final char[] HEX="0123456789abcdef".toCharArray();
  public static String hex(byte[] b){ if(b==null)return ""; char[] o=new char[b.length*2];
    for(int i=0;i<b.length;i++){int v=b[i]&0xff;o[i*2]=HEX[v>>>4];o[i*2+1]=HEX[v&0xf];} return new String(o);}
  /**
   * An odd final character is ignored; a non-hex pair throws NumberFormatException.
   */
  public static byte[] unhex(String s){ byte[] o=new byte[s.length()/2];
    for(int i=0;i<o.length;i++)o[i]=(byte)Integer.parseInt(s.substring(i*2,i*2+2),16); return o;}

  /** lenient Base64: url-safe, stripped padding */
  public static byte[] b64decode(String s){
    // Null becomes empty and url-safe characters map to the standard alphabet; if both decoders
    // fail the result is an empty array.
    if(s==null)s=""; s=s.trim().replace("-","+").replace("_","/");
    try{ return Base64.decode(s, Base64.NO_WRAP); }
    catch(Throwable e){ try{ return Base64.decode(s, Base64.DEFAULT); }catch(Throwable e2){ return new byte[0]; } }
  }
  public static String b64encode(byte[] b){ try{ return Base64.encodeToString(b, Base64.NO_WRAP);}catch(Throwable e){return "";} }

  private static final String B32="ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
  public static String b32(byte[] data){
    // Bits accumulate in buffer and every full 5 are emitted, leftovers zero-padded with no '=',
    // e.g. byte 0xFF gives 31 then 28, so "74".
    StringBuilder sb=new StringBuilder(); int buffer=0,bits=0;
    for(byte b:data){ buffer=(buffer<<8)|(b&0xff); bits+=8;
      while(bits>=5){ sb.append(B32.charAt((buffer>>>(bits-5))&31)); bits-=5; }}
    if(bits>0) sb.append(B32.charAt((buffer<<(5-bits))&31));
    return sb.toString();
  }
  public static byte[] b32decode(String s){
    StringBuilder bits=new StringBuilder();
    // Characters outside the alphabet, '=' included, are skipped; each index becomes 5 binary
    // digits and a trailing group shorter than 8 is dropped.
    for(char cc:s.toUpperCase().toCharArray()){ int idx=B32.indexOf(cc); if(idx<0)continue;
      bits.append(String.format("%5s",Integer.toBinaryString(idx)).replace(' ','0'));}
    byte[] o=new byte[bits.length()/8];
    for(int i=0;i<o.length;i++) o[i]=(byte)Integer.parseInt(bits.substring(i*8,i*8+8),2);
    return o;
  }

  public static String uuid(){ SecureRandom r=new SecureRandom();
    // Sets the version nibble to 4 and the variant bits to 10 before formatting as 8-4-4-4-12 hex
    // groups.
    byte[] b=new byte[16]; r.nextBytes(b); b[6]=(byte)((b[6]&0x0f)|0x40); b[8]=(byte)((b[8]&0x3f)|0x80);
    return hex(b[0],b[1],b[2],b[3])+"-"+hex(b[4],b[5])+"-"+hex(b[6],b[7])+"-"+hex(b[8],b[9])+"-"+hex(b[10],b[11],b[12],b[13],b[14],b[15]);}
  private static String hex(int... v){ StringBuilder s=new StringBuilder(); for(int x:v)s.append(String.format("%02x",x&0xff)); return s.toString(); }

  public static String sha256hex(String s){ try{ MessageDigest md=MessageDigest.getInstance("SHA-256"); return hex(md.digest(s.getBytes("UTF-8")));}catch(Throwable e){return "00000000";}}
  public static byte[] hmacSha256(byte[] key,byte[] data){ try{ Mac m=Mac.getInstance("HmacSHA256"); m.init(new SecretKeySpec(key,"HmacSHA256")); return m.doFinal(data);}catch(Throwable e){return new byte[0];}}
}
