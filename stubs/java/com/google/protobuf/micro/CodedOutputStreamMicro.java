/* Stand-in for the protobuf "micro" runtime (com.google.protobuf.micro), which is not served: real protobuf wire encoding of the field kinds the app uses (varint ints, enums, bools, strings), under the obfuscated method names its messages call. */
package com.google.protobuf.micro;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/** Writes protobuf wire format to a stream, with the matching size computations. */
public final class CodedOutputStreamMicro {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final OutputStream output;

    /**
     * Bytes go straight to the stream. The library's CodedOutputStreamMicro buffers them and needs
     * flush().
     */
    public CodedOutputStreamMicro(OutputStream output) {
        this.output = output;
    }

    /** Writes an int32 field. */
    public void a(int fieldNumber, int value) throws IOException {
        writeTag(fieldNumber, 0);
        writeRawVarint(value); // a negative int widens sign-extended, to ten bytes, as the wire format asks
    }

    /** Writes an enum field (encoded as an int32). */
    public void b(int fieldNumber, int value) throws IOException {
        a(fieldNumber, value);
    }

    public void writeBool(int fieldNumber, boolean value) throws IOException {
        writeTag(fieldNumber, 0);
        output.write(value ? 1 : 0);
    }

    public void writeString(int fieldNumber, String value) throws IOException {
        writeTag(fieldNumber, 2);
        byte[] bytes = value.getBytes(UTF_8);
        writeRawVarint(bytes.length);
        output.write(bytes);
    }

    /** Size of an int32 field. */
    public static int c(int fieldNumber, int value) {
        return tagSize(fieldNumber) + int32SizeNoTag(value);
    }

    /** Size of an enum field. */
    public static int d(int fieldNumber, int value) {
        return c(fieldNumber, value);
    }

    public static int computeBoolSize(int fieldNumber, boolean value) {
        return tagSize(fieldNumber) + 1;
    }

    public static int computeStringSizeNoTag(String value) {
        int length = value.getBytes(UTF_8).length;
        return varintSize(length) + length;
    }

    private void writeTag(int fieldNumber, int wireType) throws IOException {
        writeRawVarint((fieldNumber << 3) | wireType);
    }

    private void writeRawVarint(long value) throws IOException {
        while ((value & ~0x7FL) != 0) {
            output.write((int) ((value & 0x7F) | 0x80));
            value >>>= 7;
        }
        output.write((int) value);
    }

    private static int tagSize(int fieldNumber) {
        return varintSize(fieldNumber << 3);
    }

    private static int int32SizeNoTag(int value) {
        return value >= 0 ? varintSize(value) : 10;
    }

    private static int varintSize(long value) {
        int size = 1;
        while ((value & ~0x7FL) != 0) {
            size++;
            value >>>= 7;
        }
        return size;
    }
}
