/*
 * Installs a process-wide uncaught-exception handler when the application starts. The handler
 * writes the stack trace to crash.txt in the external files directory, or the internal files
 * directory if that fails, and shows a toast. After a 400 ms pause it passes the error to the
 * handler that was installed before, or kills the process if there was none.
 */
package com.tordarel.app;

import android.app.Application;
import android.widget.Toast;

import java.io.File;
import java.io.PrintWriter;

public class VeilApp extends Application {
  @Override public void onCreate() {
    super.onCreate();
    // crash logger
    final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
      try {
        File f = new File(getExternalFilesDir(null), "crash.txt");
        PrintWriter pw = new PrintWriter(f); e.printStackTrace(pw); pw.close();
      } catch (Throwable i) { try { PrintWriter pw = new PrintWriter(new File(getFilesDir(), "crash.txt")); e.printStackTrace(pw); pw.close(); } catch (Throwable i2) {} }
      try { Toast.makeText(VeilApp.this, "Tordarel crashed — report Tordarel/crash.txt", Toast.LENGTH_LONG).show(); } catch (Throwable i) {}
      try { Thread.sleep(400); } catch (Throwable i) {}
      // Without a previous handler the process is killed directly rather than left running.
      if (prev != null) prev.uncaughtException(t, e); else android.os.Process.killProcess(android.os.Process.myPid());
    });
  }
}
