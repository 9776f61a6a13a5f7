/*
 * Wraps each write call in one frame: four 0xFF bytes, a 4-byte length, then the payload encrypted
 * in place, sent to the underlying stream in a single write. The header stays unencrypted, which
 * is the layout DecryptInputStream parses.
 */
package app.im;

import app.util.ByteUtils;

import hk.taldazo.common.tool.EncryptTool;

import java.io.IOException;
import java.io.OutputStream;

public class EncryptOutputStream extends OutputStream {
    private static final String logTag = "XMPPEncryptOutputStream";

    private static final byte[] MAGIC = new byte[] {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};

    private final OutputStream out;

    public EncryptOutputStream(OutputStream output) {
        out = output;
    }

    @Override
    public void close() throws IOException {
        out.close();
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void write(int b) throws IOException {
        // A single byte becomes a whole 9-byte frame.
        write(new byte[] {(byte) b});
    }

    @Override
    public void write(byte[] data) throws IOException {
        write(data, 0, data.length);
    }

    @Override
    public void write(byte[] data, int offset, int length) throws IOException {
        // Example: writing 3 bytes builds an 11-byte buffer with the payload at indexes 8 to 10.
        // DecryptInputStream treats a length of 0 or above 16384 as end of stream, so writes
        // should stay within 1 to 16384 bytes.
        byte[] buffer = new byte[length + 8];

        System.arraycopy(MAGIC, 0, buffer, 0, 4);// 1 ~ 4
        ByteUtils.writeInt(buffer, 4, length);// 5~8

        System.arraycopy(data, offset, buffer, 8, length);
        EncryptTool.encryptRange(buffer, 8, length);

        out.write(buffer);
    }

    private String formatBytes(byte[] buffer, int start, int length) {
        if (buffer != null && buffer.length > 0) {
            StringBuilder result = new StringBuilder();
            for (int i = 0; i < length; i++) {
                if (i > 0)
                    result.append(",");
                result.append(buffer[start + i]);
            }
            return result.toString();
        } else
            return null;
    }
}
