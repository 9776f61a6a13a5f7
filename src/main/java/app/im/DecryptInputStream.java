/*
 * Reads frames made of an 8-byte header followed by an encrypted payload, decrypts each payload
 * whole, and hands it out across read calls. Only the length in header bytes 4 to 7 is examined;
 * the first four bytes are read past. Each read returns bytes from at most one frame: pending
 * leftover bytes first, otherwise it reads and decrypts the next frame and keeps what did not fit.
 * End of stream, a truncated frame, or a length outside 1 to 16384 all yield -1.
 */
package app.im;

import app.util.ByteUtils;

import hk.taldazo.common.tool.EncryptTool;

import java.io.IOException;
import java.io.InputStream;

public class DecryptInputStream extends InputStream {
    private static final String logTag = "XMPPDecryptInputStream";

    private static final int MAX_BLOCK_SIZE = 16 * 1024;

    private static final int HEADER_SIZE = 8;// int + int = 8 bytes

    /**
     * Decrypted bytes of the current frame not yet returned, always held at indexes 0 to
     * leftoverLength - 1.
     */
    private final byte[] leftover = new byte[MAX_BLOCK_SIZE];

    private final byte[] blockBuffer = new byte[MAX_BLOCK_SIZE];

    private final byte[] headerBuffer = new byte[HEADER_SIZE];

    private int leftoverLength = 0;

    private int readOffset = 0;

    private final InputStream source;

    public DecryptInputStream(InputStream input) {
        source = input;
    }

    @Override
    public void mark(int readlimit) {
        source.mark(readlimit);
    }

    @Override
    public boolean markSupported() {
        return source.markSupported();
    }

    @Override
    public void close() throws IOException {
        source.close();
    }

    @Override
    public synchronized void reset() throws IOException {
        source.reset();
        // Drops buffered leftover so reading resumes at a frame header once the source has
        // rewound.
        leftoverLength = 0;
        readOffset = 0;
    }

    /**
     * skip and available act on the source's raw framed bytes, not on decrypted bytes.
     */
    @Override
    public long skip(long n) throws IOException {
        return source.skip(n);
    }

    @Override
    public int available() throws IOException {
        return source.available();
    }

    @Override
    public int read() throws IOException {
        throw new IOException("Reading simple byte isn't allowed");
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return readDecrypted(b, off, len);
    }

    private synchronized int readDecrypted(byte[] buffer, int offset, int length) throws IOException {
        int result = -1;

        if (leftoverLength > 0) {// 有剩余的块
            // Example: a 100-byte frame read with length 30 leaves 70. A second length-30 read
            // copies 30 and compacts the rest to 40. A read of 50 then takes the last 40 and
            // empties the buffer.
            if (leftoverLength > length) {// 剩余的块足够直接拷贝
                System.arraycopy(leftover, 0, buffer, offset, length);
                compact(leftover, length, leftoverLength);
                leftoverLength -= length;
                result = length;
            } else {
                System.arraycopy(leftover, 0, buffer, offset, leftoverLength);
                result = leftoverLength;
                leftoverLength = 0;
            }
        } else {// 没有剩余的块，需要读取头文件
            int headerReaded = 0;
            // Loops because one source read may return fewer header bytes than asked; end of
            // stream here, even partway through the header, returns -1.
            while (headerReaded < HEADER_SIZE) {
                int tmp = source.read(headerBuffer, headerReaded, HEADER_SIZE - headerReaded);
                if (tmp < 0)
                    return tmp;
                headerReaded += tmp;
            }
            // 分析块大小,头文件后4个字节是块的长度
            int blockLength = ByteUtils.readInt(headerBuffer, 4);

            if (blockLength <= 0 || blockLength > MAX_BLOCK_SIZE)
                result = -1;
            else {
                int blockReaded = 0;
                while (blockReaded < blockLength) {
                    int tmp = source.read(blockBuffer, blockReaded, blockLength - blockReaded);
                    if (tmp < 0)
                        return -1;
                    blockReaded += tmp;
                }
                // 解密整个块
                EncryptTool.decryptRange(blockBuffer, 0, blockLength);
                // With length 0, the whole block goes to leftover and 0 is returned.
                if (blockLength > length) {
                    System.arraycopy(blockBuffer, 0, buffer, offset, length);
                    leftoverLength = blockLength - length;
                    System.arraycopy(blockBuffer, length, leftover, 0, leftoverLength);
                    result = length;
                } else {
                    System.arraycopy(blockBuffer, 0, buffer, offset, blockLength);
                    result = blockLength;
                }
            }
        }
        return result;
    }

    /**
     * Moves data[left..right) to the front of the array. The only caller passes a positive right,
     * so the second loop, which copies up to the array end, is not reached from there.
     */
    private void compact(byte[] data, int left, int right) {
        int count = 0;
        if (right > 0) {
            for (int i = left; i < right; i++, count++)
                data[count] = data[i];
        } else {
            for (int i = left; i < data.length; i++, count++)
                data[count] = data[i];
        }
    }

}
