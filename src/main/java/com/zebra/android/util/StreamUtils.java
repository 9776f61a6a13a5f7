/*
 * Static helpers for closing resources without throwing and for copying or fully reading an input
 * stream. copy leaves both streams open, while readBytes and readString close the stream they read
 * from when done.
 */
package com.zebra.android.util;

import android.database.Cursor;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;

public class StreamUtils {

    /**
     * Default copy buffer of 8192 bytes.
     */
    static final int BUFFER_SIZE = 1024 * 8;

    /**
     * Private constructor so the class is never instantiated.
     */
    private StreamUtils() {
    }

    /**
     * A null argument is ignored. Throwable is caught, so even Errors raised by close are
     * swallowed.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable ignored) {
            }
        }
    }

    public static void closeQuietly(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Throwable ignored) {
            }
        }
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        copy(in, out, BUFFER_SIZE);
    }

    /**
     * Only count bytes are written each round, because a read may fill just part of the buffer.
     * Output is flushed once at the end, and neither stream is closed.
     */
    public static void copy(InputStream in, OutputStream out, int buffSize)
            throws IOException {
        byte[] buffer = new byte[buffSize];
        int count = 0;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        out.flush();
    }

    /**
     * A null stream returns null. The input is closed in finally even when a read throws, and that
     * exception still propagates to the caller.
     */
    public static byte[] readBytes(InputStream data) throws Exception {
        byte[] b = null;
        if (null != data) {
            ByteArrayOutputStream os = null;
            try {
                os = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len = 0;
                while (-1 != (len = data.read(buffer))) {
                    os.write(buffer, 0, len);

                }
                b = os.toByteArray();
            } finally {
                StreamUtils.closeQuietly(data);
                StreamUtils.closeQuietly(os);
            }
        }
        return b;
    }

    /**
     * Decodes with the platform default charset. An IOException is printed and null is returned. A
     * null stream makes the InputStreamReader constructor throw a NullPointerException, which is
     * not caught. Closing the reader also closes the stream.
     */
    public static String readString(InputStream inputStream) {
        String str = null;
        InputStreamReader reader = null;
        try {
            StringWriter sw = new StringWriter();
            char[] buf = new char[1024];
            reader = new InputStreamReader(inputStream);
            int len = 0;
            while (-1 != (len = reader.read(buf))) {
                sw.write(buf, 0, len);
            }
            str = sw.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(reader);
        }
        return str;
    }
}
