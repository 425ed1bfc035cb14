/*
 * Stand-in host console, the start here (stubs/console runs it): it launches the real VeilApp and
 * MainActivity under Robolectric and plays the page, the system and the device's apps from typed
 * lines. `ACTION {json}` calls VeilNative.api as the page does; every script the app evaluates is
 * printed as `js: ...`, what the system sees as `system: ...`. Other lines: approve, deny (the VPN
 * consent screen), restart (a new activity in the same process), dns NAME, http NAME[:PORT] [PATH],
 * ping ADDRESS, udp ADDRESS PORT, smtp ADDRESS (the device's apps, through the tun), quit.
 */
package com.tordarel.stubs;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Console {
    public static void main(String[] args) {
        org.junit.runner.Result r = new JUnitCore().run(Console.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test public void run() throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String l; (l = in.readLine()) != null; ) lines.add(l);
            } catch (Exception ig) {}
            lines.add("quit");
        }, "console-in");
        reader.setDaemon(true);
        RecordingWebView.printer = s -> out.println("js: " + s);
        Host h = new Host();
        h.system = s -> out.println("system: " + s);
        out.println("Tordarel console: ACTION {json} | approve | deny | restart | dns NAME | http NAME[:PORT] [PATH]"
                + " | ping ADDRESS | udp ADDRESS PORT | smtp ADDRESS | quit");
        h.start();
        reader.start();
        while (true) {
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            h.idle();
            if (line == null || (line = line.trim()).isEmpty()) continue;
            String[] w = line.split("\\s+", 2);
            String rest = w.length > 1 ? w[1].trim() : "";
            String[] a = rest.split("\\s+");
            try {
                switch (w[0]) {
                    case "quit": return;
                    case "approve": h.approve(); break;
                    case "deny": h.deny(); break;
                    case "restart": h.restart(); out.println("system: activity restarted"); break;
                    case "dns": out.println("dns: " + Device.dns(a[0])); break;
                    case "http": {
                        String[] hp = a[0].split(":");
                        out.println("http:\n" + Device.http(hp[0], hp.length > 1 ? Integer.parseInt(hp[1]) : 80,
                                a.length > 1 ? a[1] : "/"));
                        break;
                    }
                    case "ping": out.println("ping: " + Device.ping(a[0])); break;
                    case "udp": out.println("udp: " + Device.udp(a[0], Integer.parseInt(a[1]))); break;
                    case "smtp": out.println("smtp: " + Device.smtp(a[0])); break;
                    default: h.call(w[0], rest.isEmpty() ? "{}" : rest);
                }
            } catch (Exception e) { out.println("console: " + e); }
        }
    }
}
