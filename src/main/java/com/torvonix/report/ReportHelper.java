/*
 * Installs a default uncaught-exception handler at most once per process. The non-null reportDir
 * marks that init has run, so a later call neither moves the folder nor wraps the handler twice.
 * The handler writes the report first and then hands the error to the earlier handler.
 */
package com.torvonix.report;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Crash reports: once initialised, an uncaught exception is written to files/reports/crash-<time>.txt
 * before the previous handler runs.
 */
public final class ReportHelper {
    private static File reportDir;

    private ReportHelper() {
    }

    public static synchronized void init(Context context) {
        if (reportDir != null) {
            return;
        }
        reportDir = new File(context.getFilesDir(), "reports");
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable error) {
                write(thread, error);
                // With no earlier handler, the report is written and nothing else runs.
                if (previous != null) {
                    previous.uncaughtException(thread, error);
                }
            }
        });
    }

    static void write(Thread thread, Throwable error) {
        // Every failure is swallowed, including a null reportDir when write runs before init, so
        // the crash handler itself never throws.
        try {
            reportDir.mkdirs();
            PrintWriter out = new PrintWriter(new FileWriter(new File(reportDir, "crash-" + System.currentTimeMillis() + ".txt")));
            out.println("Thread: " + thread.getName());
            error.printStackTrace(out);
            out.close();
        } catch (Exception ignored) {
        }
    }
}
