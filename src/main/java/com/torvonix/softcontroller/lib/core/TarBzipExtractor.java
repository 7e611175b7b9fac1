/*
 * Wraps a native bzip2 extraction routine, turning a failure status into an IOException and timing
 * how long the extraction took. The static block loads the native library on first use of the
 * class.
 */
package com.torvonix.softcontroller.lib.core;

import java.io.IOException;
import java.util.TimeZone;

public class TarBzipExtractor {
    static {
        System.loadLibrary("18p-soft-controller-jni");
    }

    public native static int extract_bzip2(String filename, String dest);

    public static void extractBzip2Timed(String filename, String dest) throws IOException {
        long millis = System.currentTimeMillis();

        StringBuilder sb = new StringBuilder();

        sb.append("BZIP2 - Extract start : ").append(filename).append(" into ").append(dest);

        // Any nonzero return from the native call counts as failure.
        if (extract_bzip2(filename, dest) != 0) {
            throw new IOException("BZIP2 - Extract failed : " + filename + " into " + dest);
        }

        // %tT formats in the default zone, so subtracting its raw offset first yields the plain
        // duration: for example, 65000 ms formats as 00:01:05.
        millis = System.currentTimeMillis() - millis - TimeZone.getDefault().getRawOffset();
        String time = String.format("%tT", millis);

        sb = new StringBuilder();
        sb.append("BZIP2 - Extract done : ").append(filename).append(" into ").append(dest)
                .append(". Took time : ").append(time);
    }
}
