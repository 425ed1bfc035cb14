/*
 * Turns one proxy share link into a Node holding address, credentials and transport settings, or
 * null when the link is malformed or uses a feature the app leaves out. parse dispatches on the
 * scheme to one of three parsers. Each parser fills the fields, derives a country code from the
 * remark with ccOf, and builds a short id from a hash of host, port and credential plus a protocol
 * letter. name and toJson then give the compact form the interface grid shows, and flagOf turns a
 * country code into a display flag.
 */
package com.tordarel.app;

import org.json.JSONObject;

/** One node parsed from a vless:// trojan:// ss:// vmess:// link. */
public class Node {
    /**
     * id stays the same for the same host, port and credential, and its last letter marks the
     * protocol: v, t, s or m.
     */
    public String id, proto, remark, host;
    public int port;
    public String uuid, password, method;   // method for ss
    /**
     * After parsing, net is only ever "tcp" or "ws".
     */
    public String net = "tcp", path, hostHeader, sni, flow;
    public boolean tls;
    public Long ping; // measured ping, null = not measured
    public String cc;  // country code (e.g. "IR") parsed from the link remark
    public String uri; // original link

    public String name() {
        String r = remark;
        // Falls back to the host when the remark is missing, a single character, or a token of up
        // to 20 letters, digits, dots, colons or hyphens, such as a bare address.
        if (r == null || r.length() <= 1 || r.matches("[0-9a-zA-Z.:-]{1,20}")) return host;
        // Strip symbol and unassigned chars from the remark; keep readable text only.
        r = r.replaceAll("[\\p{So}\\p{Cn}]", "").trim();
        if (r.length() <= 1) return host;
        return r.length() > 26 ? r.substring(0, 26) : r;
    }

    // Builds a regional-indicator flag from a 2-letter country code;
    // a shield emoji otherwise.
    public static String flagOf(String cc) {
        if (cc == null || cc.length() != 2) return "\uD83D\uDEE1";
        int a = Character.toUpperCase(cc.charAt(0)) - 'A' + 0x1F1E6;
        int b = Character.toUpperCase(cc.charAt(1)) - 'A' + 0x1F1E6;
        if (a < 0x1F1E6 || a > 0x1F1FF || b < 0x1F1E6 || b > 0x1F1FF)
            return "\uD83D\uDEE1";
        return new String(Character.toChars(a)) + new String(Character.toChars(b));
    }

    // Extract a country iso2 from a remark (regional-indicator flags or a bare
    // 2-letter token).
    private static final java.util.regex.Pattern CC_PAT =
            java.util.regex.Pattern.compile("[\\uD83C\\uDDE6-\\uD83C\\uDDFF]{2}");
    /**
     * A pair of regional indicators is tried first. Each is a surrogate pair, so the two code
     * points sit at char offsets 0 and 2 and map back to letters by subtracting 0x1F1E6. Otherwise
     * the first standalone two-letter word of the uppercased remark is used, so "de fast" yields
     * "DE".
     */
    public static String ccOf(String remark){
        if(remark==null) return null;
        java.util.regex.Matcher m=CC_PAT.matcher(remark);
        if(m.find()){ StringBuilder sb=new StringBuilder();
            for(int i=0;i<2;i++) sb.append((char)('A'+(m.group().codePointAt(i*2)-0x1F1E6))); return sb.toString(); }
        java.util.regex.Matcher t=java.util.regex.Pattern.compile("(?<![A-Za-z])([A-Z]{2})(?![A-Za-z])").matcher(remark.toUpperCase());
        if(t.find()) return t.group(1);
        return null;
    }

    /** Parse any mapped link into a Node, or null if excluded/unsupported. */
    public static Node parse(String uri) {
        // Any exception while parsing, such as a non-numeric port or a missing closing bracket,
        // makes the link return null.
        try {
            uri = uri.trim();
            if (uri.startsWith("vless://") || uri.startsWith("trojan://")) return parseVlessTrojan(uri);
            if (uri.startsWith("ss://")) return parseSs(uri);
            if (uri.startsWith("vmess://")) return parseVmess(uri);
        } catch (Throwable t) { /* skip malformed */ }
        return null;
    }

    // ---- helpers ----
    private static java.util.Map<String,String> query(String q) {
        // Splits on & and keeps pairs whose = is not first. Values are URL-decoded but keys are
        // not, and a repeated key keeps its last value.
        java.util.Map<String,String> m = new java.util.HashMap<>();
        if (q == null) return m;
        for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(kv.substring(0, i), urlDecode(kv.substring(i + 1)));
        }
        return m;
    }
    private static String urlDecode(String s) {
        // URLDecoder also turns + into a space; undecodable text is returned unchanged.
        try { return java.net.URLDecoder.decode(s, "UTF-8"); } catch (Throwable t) { return s; }
    }

    // vless://uuid@host:port?type=..&security=tls|reality|none&sni=..&host=..&path=..#remark
    private static Node parseVlessTrojan(String uri) {
        String scheme = uri.startsWith("vless") ? "vless" : "trojan";
        int hash = uri.indexOf('#');
        String remark = hash >= 0 ? urlDecode(uri.substring(hash + 1)) : "";
        // Skipping the scheme plus "://" and cutting at # leaves credential@host:port?query. The
        // last @ splits the credential from the address, so an @ inside the credential is kept.
        String rest = uri.substring(scheme.length() + 3, hash < 0 ? uri.length() : hash);
        String q = rest.indexOf('?') >= 0 ? rest.substring(rest.indexOf('?') + 1) : null;
        rest = rest.indexOf('?') >= 0 ? rest.substring(0, rest.indexOf('?')) : rest;
        int at = rest.lastIndexOf('@');
        if (at < 0) return null;
        String uuid = rest.substring(0, at);
        rest = rest.substring(at + 1);
        String host; int port;
        // Bracketed IPv6 hosts are stored without brackets; otherwise the last colon separates
        // host and port.
        if (rest.startsWith("[")) {
            int rb = rest.indexOf(']');
            host = rest.substring(1, rb);
            // [::1]:port — the port follows "]:".
            port = Integer.parseInt(rest.substring(rest.indexOf("]:") + 2));
        } else {
            int ci = rest.lastIndexOf(':');
            if (ci < 0) return null;
            host = rest.substring(0, ci);
            port = Integer.parseInt(rest.substring(ci + 1));
        }
        Node n = new Node();
        n.proto = scheme; n.host = host; n.port = port; n.remark = remark;
        n.uuid = uuid; n.password = scheme.equals("trojan") ? uuid : null;
        java.util.Map<String,String> p = query(q);
        String net = p.containsKey("type") ? p.get("type") : "tcp";
        // grpc, kcp, quic and httpupgrade links are dropped; any other remaining type is treated
        // as tcp unless it is ws.
        if ("grpc".equals(net) || "kcp".equals(net) || "quic".equals(net) || "httpupgrade".equals(net)) return null;
        n.net = "ws".equals(net) ? "ws" : "tcp";
        n.path = p.get("path"); n.hostHeader = p.get("host");
        String security = p.get("security");
        n.tls = "tls".equals(security) || scheme.equals("trojan"); // trojan implies tls
        // SNI falls back to the host query value, then to the address itself; an empty value counts
        // as missing.
        n.sni = p.get("sni"); if (n.sni == null || n.sni.isEmpty()) n.sni = p.get("host");
        if (n.sni == null || n.sni.isEmpty()) n.sni = host;
        n.flow = p.get("flow");
        // Filter unsupported flow and security.
        if ("xtls-rprx-vision".equals(n.flow)) return null;
        if ("reality".equals(security)) return null;         // no reality support
        n.cc = ccOf(remark);
        n.id = Integer.toHexString((host + ":" + port + n.uuid).hashCode()) + scheme.charAt(0);
        return n;
    }

    // ss://[b64(method:pass)]@host:port  OR  ss://b64(method:pass@host:port)#remark
    private static Node parseSs(String uri) {
        // The plugin form is rejected. In the first form, the part before the last @ is
        // base64-decoded when it holds only base64 characters and decodes to text with a colon;
        // otherwise it is read as percent-encoded method:password.
        String body = uri.substring(5);
        int hash = body.indexOf('#');
        String remark = hash >= 0 ? urlDecode(body.substring(hash + 1)) : "";
        body = body.substring(0, hash < 0 ? body.length() : hash);
        if (body.indexOf("/?plugin=") >= 0) return null;
        String method, password, host; int port;
        if (body.contains("@")) {
            String[] sp = splitLast(body, '@');
            String creds = sp[0]; String hp = sp[1];
            boolean b64 = false;
            if (creds.matches("[A-Za-z0-9+/=_-]+")) {
                byte[] d = U.b64decode(creds);
                if (d.length > 0 && new String(d).contains(":")) { creds = new String(d); b64 = true; }
            }
            if (!b64) creds = urlDecode(creds);
            int ci = hp.lastIndexOf(':');
            if (ci < 0) return null;
            host = hp.substring(0, ci).replace("[", "").replace("]", "");
            // Anything after a slash following the port is dropped before parsing.
            port = Integer.parseInt(hp.substring(ci + 1).split("/")[0]);
            int c = creds.indexOf(':');
            if (c < 0) return null;
            method = creds.substring(0, c); password = creds.substring(c + 1);
        } else {
            // Without an @, the whole body is base64 of method:password@host:port, and an empty
            // decode counts as failure.
            byte[] d = U.b64decode(body);
            if (d.length == 0) return null;
            String dec = new String(d);
            String[] sp = splitLast(dec, '@');
            if (sp == null) return null;
            String creds = sp[0]; String hp = sp[1];
            int ci = hp.lastIndexOf(':');
            if (ci < 0) return null;
            host = hp.substring(0, ci).replace("[", "").replace("]", "");
            port = Integer.parseInt(hp.substring(ci + 1).split("/")[0]);
            int c = creds.indexOf(':'); if (c < 0) return null;
            method = creds.substring(0, c); password = creds.substring(c + 1);
        }
        // Only methods whose name contains gcm or chacha are accepted.
        if (!(method.contains("gcm") || method.contains("chacha"))) return null;
        Node n = new Node();
        n.proto = "ss"; n.host = host; n.port = port; n.remark = remark;
        n.method = method; n.password = password; n.net = "tcp"; n.tls = false;
        n.cc = ccOf(remark);
        n.id = Integer.toHexString((host + ":" + port + password).hashCode()) + "s";
        return n;
    }
    private static String[] splitLast(String s, char ch) {
        int i = s.lastIndexOf(ch); if (i < 0) return null;
        return new String[]{ s.substring(0, i), s.substring(i + 1) };
    }

    // vmess://<base64-json>
    private static Node parseVmess(String uri) {
        byte[] d = U.b64decode(uri.substring(8));
        if (d.length == 0) return null;
        JSONObject o; try { o = new JSONObject(new String(d)); } catch (Throwable t) { return null; }
        String net = o.optString("net", "tcp");
        if ("grpc".equals(net) || "kcp".equals(net) || "quic".equals(net)) return null;
        if (o.optString("tls", "").equals("reality")) return null;
        Node n = new Node();
        // port may be a JSON string or number; when it is missing, it defaults to 443.
        n.proto = "vmess"; n.host = o.optString("add"); n.port = Integer.parseInt(o.optString("port", "443").trim());
        n.remark = o.optString("ps", ""); n.uuid = o.optString("id"); n.net = "ws".equals(net) ? "ws" : "tcp";
        n.path = o.optString("path", null); n.hostHeader = o.optString("host", null);
        n.tls = "tls".equals(o.optString("tls", ""));
        // sni falls back to the host header, then to the address (an empty value counts as missing),
        // and an empty path becomes "/".
        n.sni = o.optString("sni", "");
        if (n.sni.isEmpty()) n.sni = n.hostHeader == null || n.hostHeader.isEmpty() ? n.host : n.hostHeader;
        if (n.path == null || n.path.isEmpty()) n.path = "/";
        n.cc = ccOf(n.remark);
        n.id = Integer.toHexString((n.host + ":" + n.port + n.uuid).hashCode()) + "m";
        return n;
    }

    /** Compact JSON for the UI grid. */
    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            // Short keys keep the grid payload small; an unknown country is sent as "XX", and ping
            // is left out until it has been measured.
            o.put("id", id); o.put("p", proto); o.put("cc", cc == null ? "XX" : cc);
            o.put("name", name()); o.put("host", host);
            if (ping != null) o.put("ping", ping);
        } catch (Throwable ig) {}
        return o;
    }
}
