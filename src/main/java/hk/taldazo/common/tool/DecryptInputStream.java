/*
 * Wraps another stream and decrypts bytes through EncryptTool as they are read; mark, reset, skip,
 * available and close pass straight to the wrapped stream, and skipped bytes are not decrypted.
 */
package hk.taldazo.common.tool;

import java.io.IOException;
import java.io.InputStream;

public class DecryptInputStream extends InputStream {

  private static final String TAG = "DecryptInputStream";

  public final InputStream input;

  public DecryptInputStream(InputStream input) {
    this.input = input;
  }

  @Override
  public void mark(int readlimit) {
    input.mark(readlimit);
  }

  @Override
  public boolean markSupported() {
    return input.markSupported();
  }

  @Override
  public void close() throws IOException {
    input.close();
  }

  @Override
  public synchronized void reset() throws IOException {
    input.reset();
  }

  @Override
  public long skip(long byteCount) throws IOException {
    return input.skip(byteCount);
  }

  @Override
  public int available() throws IOException {
    return input.available();
  }

  @Override
  public int read() throws IOException {
    byte[] buf = new byte[1];
    int b = input.read();
    // At end of stream the -1 from input is returned as is.
    if (b == -1) {
      return -1;
    }
    buf[0] = (byte) b;
    EncryptTool.decrypt(buf);
    // The byte is returned as an unsigned value from 0 to 255.
    return buf[0] & 0xFF;
  }

  @Override
  public int read(byte[] buf) throws IOException {
    // The whole of buf goes to decrypt, and the count read, or -1 at end, is returned as is.
    int length = input.read(buf);
    EncryptTool.decrypt(buf);
    return length;
  }

  @Override
  public int read(byte[] buf, int offset, int byteCount) throws IOException {
    // decryptRange covers byteCount bytes from offset, the span requested, and the count actually
    // read is returned.
    int length = input.read(buf, offset, byteCount);
    EncryptTool.decryptRange(buf, offset, byteCount);
    return length;
  }

}
