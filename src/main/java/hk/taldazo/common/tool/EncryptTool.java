/*
 * Java front end to native routines that encrypt, decrypt and check signatures on byte arrays. A
 * static block loads the native library once when the class is initialised, and the four encrypt
 * and decrypt wrappers catch any Throwable from the native calls and return null instead.
 */
package hk.taldazo.common.tool;

public class EncryptTool {

  static {
    try {
      if("zebratool" != null) {
        System.loadLibrary("zebratool");
      } else {
        System.loadLibrary("utiltool");
      }
    } catch (Throwable t) {
      // A load failure is only printed, so later native calls throw UnsatisfiedLinkError, which
      // those wrappers turn into null.
      t.printStackTrace();
    }
  }

  private native String test();

  private static native byte[] encryptPacket(byte[] src);

  private static native byte[] decryptPacket(byte[] src);

  private static native byte[] encryptPacket2(byte[] src, int p, int l);

  private static native byte[] decryptPacket2(byte[] src, int p, int l);


  public static byte[] encrypt(byte[] src) {
    byte[] rst = null;
    try {
      rst = encryptPacket(src);
    } catch (Throwable t) {
      t.printStackTrace();
    }
    return rst;
  }

  public static byte[] decrypt(byte[] src) {
    byte[] rst = null;
    try {
      rst = decryptPacket(src);
    } catch (Throwable t) {
      t.printStackTrace();
    }
    return rst;
  }


  public static byte[] encryptRange(byte[] src, int p, int l) {
    byte[] rst = null;
    try {
      rst = encryptPacket2(src, p, l);
    } catch (Throwable t) {
      t.printStackTrace();
    }
    return rst;
  }

  public static byte[] decryptRange(byte[] src, int p, int l) {
    byte[] rst = null;
    try {
      rst = decryptPacket2(src, p, l);
    } catch (Throwable t) {
      t.printStackTrace();
    }
    return rst;
  }


  /**
   * 验证参数签名
   * @return 是否通过签名校验
   */
  public static int verifySign(byte[] src, byte[] sign) {
    // Returns the native result as is; unlike the other wrappers it catches nothing, so a link
    // error reaches the caller.
    return checkSign(src,sign);
  }


  /**
   * 验证参数签名
   *
   * @return 是否通过签名校验
   */
  private native static int checkSign(byte[] src, byte[] sign);

}
