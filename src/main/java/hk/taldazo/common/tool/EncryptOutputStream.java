/*
 * Encrypts bytes with EncryptTool on their way to a wrapped stream; flush and close pass straight
 * through.
 */
package hk.taldazo.common.tool;

import java.io.IOException;
import java.io.OutputStream;

public class EncryptOutputStream extends OutputStream {

  private static final String TAG = "EncryptOutputStream";

  public final OutputStream out;

  public EncryptOutputStream(OutputStream os) {
    out = os;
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
    // A single byte is put into a one-element array and goes through write(byte[]).
    this.write(new byte[]{(byte) b});
  }

  @Override
  public void write(byte[] buf) throws IOException {
    EncryptTool.encrypt(buf);
    out.write(buf);
  }

  @Override
  public void write(byte[] buf, int offset, int count) throws IOException {
    // Only count bytes from offset are passed to encryptRange and then written.
    EncryptTool.encryptRange(buf, offset, count);
    out.write(buf, offset, count);
  }

  /**
   * Lists count bytes from offset as signed decimals joined by commas, so {1, -2} gives "1,-2";
   * null for a null or empty buf.
   */
  private String bytesToString(byte[] buf, int offset, int count) {
    String rst = null;
    if (null != buf && buf.length > 0) {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < count; i++) {
        if (i > 0) {
          sb.append(",");
        }
        sb.append(buf[offset + i]);
      }
      rst = sb.toString();
    }
    return rst;
  }
}
