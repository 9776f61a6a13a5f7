/*
 * Defines Request, a protobuf message with four optional scalar fields (numbers 1 to 4) and a
 * repeated string field 5 holding tags. Setters record presence in has flags. Both a() and writeTo
 * emit only flagged fields plus every tag, so the two must change together when a field is added.
 * readFrom decodes by wire key until key 0 or an unknown field it cannot skip, and
 * parseFrom(reader) runs it on a fresh instance.
 */
package app.proto;

import com.google.protobuf.micro.MessageMicro;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ProtoMessages {
    public static final class Request extends MessageMicro {
        public static Request parseFrom(byte[] data) {
            return (Request) new Request().mergeFrom(data);
        }

        private int type = 0;

        private boolean enabled = false;

        private int priority = 0;

        private boolean retry = false;

        /**
         * Starts as the immutable shared empty list; addTag swaps in an ArrayList on first use,
         * and getTagList returns this same list.
         */
        private List<String> tag = Collections.emptyList();

        private int memoizedSize = -1;

        /**
         * A setter call sets its flag even when the value equals the default, so that value is
         * still serialized.
         */
        private boolean hasType;

        private boolean hasEnabled;

        private boolean hasPriority;

        private boolean hasRetry;

        public static Request parseFrom(
                com.google.protobuf.micro.CodedInputStreamMicro reader) {
            return new Request().readFrom(reader);
        }

        public int getType() {
            return type;
        }

        public boolean hasType() {
            return hasType;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public boolean hasEnabled() {
            return hasEnabled;
        }

        public int getPriority() {
            return priority;
        }

        public boolean hasPriority() {
            return hasPriority;
        }

        public boolean isRetry() {
            return retry;
        }

        public boolean hasRetry() {
            return hasRetry;
        }

        public List<String> getTagList() {
            return tag;
        }

        public int getTagCount() {
            return tag.size();
        }

        // 计算序列化大小并缓存
        @Override
        public int a() {
            // Sums the sizes of the flagged fields and of each tag, then caches the total in
            // memoizedSize.
            int tSize = 0;
            if (hasType()) {
                tSize += com.google.protobuf.micro.CodedOutputStreamMicro.d(1, getType());
            }
            if (hasEnabled()) {
                tSize += com.google.protobuf.micro.CodedOutputStreamMicro.computeBoolSize(2, isEnabled());
            }
            if (hasPriority()) {
                tSize += com.google.protobuf.micro.CodedOutputStreamMicro.c(3, getPriority());
            }
            if (hasRetry()) {
                tSize += com.google.protobuf.micro.CodedOutputStreamMicro.computeBoolSize(4, isRetry());
            }
            int dataSize = 0;
            for (final String element : getTagList()) {
                dataSize += com.google.protobuf.micro.CodedOutputStreamMicro
                        .computeStringSizeNoTag(element);
            }
            tSize += dataSize;
            // Each tag needs a one-byte key, because field 5 with wire type 2 encodes as key 42,
            // which fits in one varint byte; three tags add 3.
            tSize += 1 * getTagList().size();
            memoizedSize = tSize;
            return tSize;
        }

        @Override
        public MessageMicro mergeFrom(com.google.protobuf.micro.CodedInputStreamMicro input) {
            return readFrom(input);
        }

        public Request setType(int value) {
            hasType = true;
            type = value;
            return this;
        }

        public Request setEnabled(boolean value) {
            hasEnabled = true;
            enabled = value;
            return this;
        }

        public Request setPriority(int value) {
            hasPriority = true;
            priority = value;
            return this;
        }

        public Request setRetry(boolean value) {
            hasRetry = true;
            retry = value;
            return this;
        }

        public Request addTag(String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Collections.emptyList() rejects add, so the first tag replaces it with a mutable
            // list.
            if (tag.isEmpty()) {
                tag = new ArrayList<String>();
            }
            tag.add(value);
            return this;
        }

        @Override
        public void writeTo(com.google.protobuf.micro.CodedOutputStreamMicro output) throws IOException {
            if (hasType()) {
                output.b(1, getType());
            }
            if (hasEnabled()) {
                output.writeBool(2, isEnabled());
            }
            if (hasPriority()) {
                output.a(3, getPriority());
            }
            if (hasRetry()) {
                output.writeBool(4, isRetry());
            }
            for (final String element : getTagList()) {
                output.writeString(5, element);
            }
        }

        public Request readFrom(final com.google.protobuf.micro.CodedInputStreamMicro input) {
            while (true) {
                // Keys are (field number << 3) | wire type: 8, 16, 24 and 32 are the varint fields
                // 1 to 4, and 42 is the length-delimited field 5.
                final int tag = input.a();
                switch (tag) {
                    case 0:
                        return this;
                    // A repeated scalar key overwrites the earlier value, while each key 42
                    // appends another tag, keeping duplicates in wire order.
                    case 8:
                        setType(input.f());
                        break;
                    case 16:
                        setEnabled(input.d());
                        break;
                    case 24:
                        setPriority(input.c());
                        break;
                    case 32:
                        setRetry(input.d());
                        break;
                    case 42:
                        addTag(input.e());
                        break;
                    default:
                        // Any other key, including a known field number with an unexpected wire
                        // type, goes to parseUnknownField. A false result ends parsing and returns
                        // the fields read so far.
                        if (!parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                }
            }
        }
    }
}
