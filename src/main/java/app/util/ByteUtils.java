package app.util;

/**
 * Big-endian ints in byte arrays, as the IM frame header carries its length.
 */
public final class ByteUtils {

    private ByteUtils() {
    }

    public static void writeInt(byte[] buffer, int offset, int value) {
        // High byte first: 258 becomes 00 00 01 02.
        buffer[offset] = (byte) (value >>> 24);
        buffer[offset + 1] = (byte) (value >>> 16);
        buffer[offset + 2] = (byte) (value >>> 8);
        buffer[offset + 3] = (byte) value;
    }

    public static int readInt(byte[] buffer, int offset) {
        // & 0xff stops negative bytes from sign-extending into the higher bits.
        return ((buffer[offset] & 0xff) << 24) | ((buffer[offset + 1] & 0xff) << 16)
                | ((buffer[offset + 2] & 0xff) << 8) | (buffer[offset + 3] & 0xff);
    }
}
