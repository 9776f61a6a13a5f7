/* Stand-in for the protobuf "micro" runtime (com.google.protobuf.micro), which is not served: real protobuf wire encoding of the field kinds the app uses (varint ints, enums, bools, strings), under the obfuscated method names its messages call. */
package com.google.protobuf.micro;

import java.nio.charset.Charset;

/** Reads protobuf wire format from a byte array. A truncated or malformed input throws IllegalStateException. */
public final class CodedInputStreamMicro {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final byte[] buffer;
    private int pos;

    public CodedInputStreamMicro(byte[] data) {
        this.buffer = data;
    }

    /** Reads a field tag; 0 at the end of the input. */
    public int a() {
        if (pos >= buffer.length) {
            return 0;
        }
        int tag = (int) readRawVarint();
        if ((tag >>> 3) == 0) {
            throw new IllegalStateException("Invalid tag " + tag);
        }
        return tag;
    }

    /** Reads an int32 field. */
    public int c() {
        return (int) readRawVarint();
    }

    /** Reads a bool field. */
    public boolean d() {
        return readRawVarint() != 0;
    }

    /** Reads a string field. */
    public String e() {
        int length = (int) readRawVarint();
        return new String(readRawBytes(length), UTF_8);
    }

    /** Reads an enum field (encoded as an int32). */
    public int f() {
        return (int) readRawVarint();
    }

    /** Skips the field whose tag was just read; false for an end-group tag. */
    boolean skipField(int tag) {
        switch (tag & 7) {
            case 0:
                readRawVarint();
                return true;
            case 1:
                readRawBytes(8);
                return true;
            case 2:
                readRawBytes((int) readRawVarint());
                return true;
            case 3:
                // Any end-group tag, or the end of the input, closes the group here. The library
                // also checks that the end tag carries the group's field number, and throws
                // otherwise.
                while (true) {
                    int inner = a();
                    if (inner == 0 || !skipField(inner)) {
                        break;
                    }
                }
                return true;
            case 4:
                return false;
            case 5:
                readRawBytes(4);
                return true;
            default:
                throw new IllegalStateException("Invalid wire type in tag " + tag);
        }
    }

    private long readRawVarint() {
        long result = 0;
        for (int shift = 0; shift < 64; shift += 7) {
            if (pos >= buffer.length) {
                throw new IllegalStateException("Truncated message");
            }
            byte b = buffer[pos++];
            result |= (long) (b & 0x7f) << shift;
            if ((b & 0x80) == 0) {
                return result;
            }
        }
        throw new IllegalStateException("Malformed varint");
    }

    private byte[] readRawBytes(int length) {
        if (length < 0 || length > buffer.length - pos) {
            throw new IllegalStateException("Truncated message");
        }
        byte[] bytes = new byte[length];
        System.arraycopy(buffer, pos, bytes, 0, length);
        pos += length;
        return bytes;
    }
}
