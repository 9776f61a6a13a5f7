/* Stand-in for the protobuf "micro" runtime (com.google.protobuf.micro), which is not served: real protobuf wire encoding of the field kinds the app uses (varint ints, enums, bools, strings), under the obfuscated method names its messages call. */
package com.google.protobuf.micro;

import java.io.IOException;

public abstract class MessageMicro {
    /** Computes (and the message caches) the encoded size in bytes. */
    public abstract int a();

    public abstract MessageMicro mergeFrom(CodedInputStreamMicro input);

    public abstract void writeTo(CodedOutputStreamMicro output) throws IOException;

    public MessageMicro mergeFrom(byte[] data) {
        return mergeFrom(new CodedInputStreamMicro(data));
    }

    /** Skips a field this message does not know; false at an end-group tag, where reading stops. */
    protected boolean parseUnknownField(CodedInputStreamMicro input, int tag) {
        return input.skipField(tag);
    }
}
