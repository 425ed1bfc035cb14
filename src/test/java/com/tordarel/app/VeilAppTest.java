/*
 * VeilApp's crash logger: an uncaught exception leaves crash.txt with its stack trace.
 */
package com.tordarel.app;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VeilAppTest {
    @Test public void uncaughtExceptionIsWrittenToCrashTxt() throws Exception {
        Thread t = new Thread(() -> { throw new IllegalStateException("boom in worker"); });
        t.start(); t.join();
        File f = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "crash.txt");
        String log = new String(Files.readAllBytes(f.toPath()));
        assertTrue(log, log.contains("IllegalStateException: boom in worker") && log.contains("VeilAppTest"));
    }
}
