/*
 * The page (assets/index.html) in headless Chromium with a fake VeilNative
 * (src/test/resources/page-driver.js): the list it shows, and the action and arguments each
 * control and event sends.
 */
package com.tordarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class PageTest {
    @Test public void eachControlCallsItsActionAndTheListIsShown() throws Exception {
        String page = new String(Files.readAllBytes(Path.of("src/main/assets/index.html")), StandardCharsets.UTF_8);
        String driver = new String(Files.readAllBytes(Path.of("src/test/resources/page-driver.js")), StandardCharsets.UTF_8);
        File f = new File("target/page-test.html");
        Files.write(f.toPath(), page.replace("<head>", "<head><script>" + driver + "</script>").getBytes(StandardCharsets.UTF_8));
        Process p = new ProcessBuilder("chromium", "--headless", "--no-sandbox", "--disable-gpu", "--disable-quic",
                "--no-first-run", "--disable-background-networking", "--disable-component-update", "--disable-sync",
                "--user-data-dir=" + Files.createTempDirectory("chromium"), "--virtual-time-budget=15000",
                "--dump-dom", f.toURI().toString()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String dom = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        String json = dom.substring(dom.indexOf("<pre id=\"result\">") + 17, dom.indexOf("</pre>", dom.indexOf("<pre id=\"result\">")))
                .replace("&quot;", "\"").replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">");
        JSONObject r = new JSONObject(json);
        List<String> calls = new ArrayList<>();
        int stats = 0;
        JSONArray c = r.getJSONArray("calls");
        for (int i = 0; i < c.length(); i++) if (c.getString(i).startsWith("stats ")) stats++; else calls.add(c.getString(i));
        assertEquals(Arrays.asList("getState {}", "pingBatch {\"ids\":[\"a1v\",\"c3s\"]}", "connect {}",
                "connect {\"id\":\"b2t\"}", "disconnect {}", "fetchServers {}", "pingBatch {\"ids\":[\"d4v\"]}",
                "getIpInfo {}", "copyText {\"text\":\"203.0.113.7\"}", "setFeature {\"key\":\"kill\",\"on\":false}",
                "setFeature {\"key\":\"adblock\",\"on\":true}", "setSource {\"url\":\"https://example.org/sub.txt\"}",
                "openUrl {\"url\":\"https://example.org/sub.txt\"}", "setLang {\"lang\":\"fa\"}"), calls);
        assertTrue("stats polled while connected: " + stats, stats >= 2);
        assertEquals("st-connected | \uD83C\uDDE9\uD83C\uDDEA Node B | ↑ 2.0 KB  ↓ 3.0 MB  42 ms", r.getString("seen"));
        assertTrue(r.getString("list"), r.getString("list").contains("\uD83C\uDDEB\uD83C\uDDF7Node Dvless50 ms"));
        assertTrue(r.getString("ip"), r.getString("ip").contains("203.0.113.7") && r.getString("ip").contains("Amsterdam"));
        assertEquals("st-disconnected قطع user", r.getString("status"));
        assertEquals("rtl", r.getString("dir"));
        assertEquals("اتصال", r.getString("connectLabel"));
        assertEquals("no app for the link", r.getString("toast"));
    }
}
