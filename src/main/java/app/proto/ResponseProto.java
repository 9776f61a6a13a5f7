/*
 * Defines Response, a protobuf message with an optional boolean field 1 and optional int fields 3,
 * 4 and 5; field number 2 is not used. Each setter also sets a has flag, and a() and writeTo
 * include only flagged fields, in field-number order. readFrom consumes keys until key 0 or until
 * an unknown field that parseUnknownField declines.
 */
package app.proto;

import com.google.protobuf.micro.MessageMicro;

import java.io.IOException;

public final class ResponseProto {

    public static final class Response extends MessageMicro {
        public static Response parseFrom(byte[] data) {
            return (Response) (new Response().mergeFrom(data));
        }

        private boolean ack = false;

        private int code = 0;

        private int seq = 0;

        private int level = 0;

        /**
         * Written by a() on each call; it stays -1 until a() has run.
         */
        private int memoizedSize = -1;

        /**
         * The flags mark fields that were explicitly set, so 0 or false is still written once its
         * setter has run.
         */
        private boolean hasAck;

        private boolean hasCode;

        private boolean hasSeq;

        private boolean hasLevel;

        public boolean isAck() {
            return ack;
        }

        public boolean hasAck() {
            return hasAck;
        }

        public int getCode() {
            return code;
        }

        public boolean hasCode() {
            return hasCode;
        }

        public int getSeq() {
            return seq;
        }

        public boolean hasSeq() {
            return hasSeq;
        }

        public int getLevel() {
            return level;
        }

        public boolean hasLevel() {
            return hasLevel;
        }

        // 计算序列化大小并缓存
        @Override
        public int a() {
            // Sizes each flagged field under the same field number that writeTo uses; a Response
            // with no fields set sizes to 0.
            int size = 0;
            if (hasAck()) {
                size += com.google.protobuf.micro.CodedOutputStreamMicro.computeBoolSize(1, isAck());
            }
            if (hasCode()) {
                size += com.google.protobuf.micro.CodedOutputStreamMicro.c(3, getCode());
            }
            if (hasSeq()) {
                size += com.google.protobuf.micro.CodedOutputStreamMicro.c(4, getSeq());
            }
            if (hasLevel()) {
                size += com.google.protobuf.micro.CodedOutputStreamMicro.c(5, getLevel());
            }
            memoizedSize = size;
            return size;
        }

        @Override
        public MessageMicro mergeFrom(com.google.protobuf.micro.CodedInputStreamMicro input) {
            return readFrom(input);
        }

        public Response setAck(boolean value) {
            hasAck = true;
            ack = value;
            return this;
        }

        public Response setCode(int value) {
            hasCode = true;
            code = value;
            return this;
        }

        public Response setSeq(int value) {
            hasSeq = true;
            seq = value;
            return this;
        }

        public Response setLevel(int value) {
            hasLevel = true;
            level = value;
            return this;
        }

        @Override
        public void writeTo(com.google.protobuf.micro.CodedOutputStreamMicro output) throws IOException {
            if (hasAck()) {
                output.writeBool(1, isAck());
            }
            if (hasCode()) {
                output.a(3, getCode());
            }
            if (hasSeq()) {
                output.a(4, getSeq());
            }
            if (hasLevel()) {
                output.a(5, getLevel());
            }
        }

        public Response readFrom(final com.google.protobuf.micro.CodedInputStreamMicro input) {
            while (true) {
                // Keys 8, 24, 32 and 40 are (field << 3) | 0, the varint keys of fields 1, 3, 4
                // and 5; a key for field 2 falls to the default branch.
                final int tag = input.a();
                switch (tag) {
                    case 0:
                        return this;
                    case 8:
                        setAck(input.d());
                        break;
                    case 24:
                        setCode(input.c());
                        break;
                    case 32:
                        setSeq(input.c());
                        break;
                    case 40:
                        setLevel(input.c());
                        break;
                    default:
                        // A false result stops the loop and keeps what was already read; a true
                        // result continues with the next key.
                        if (!parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                }
            }
        }
    }
}
