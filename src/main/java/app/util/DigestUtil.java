package app.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as lower-case hex text.
 */
public final class DigestUtil {

    private DigestUtil() {
    }

    public static MessageDigest create() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The hex digest of what was fed so far. It works on a copy, so the digest can be read again
     * and gives the same text.
     */
    public static String toHexString(MessageDigest digest) {
        try {
            // The digest runs on a clone, which leaves the original's state untouched for more
            // updates.
            return toHex(((MessageDigest) digest.clone()).digest());
        } catch (CloneNotSupportedException e) {
            // Without a clone, digest() resets the original, so a second read gives the digest of
            // no input.
            return toHex(digest.digest());
        }
    }

    /** The hex digest of the text's UTF-8 bytes. */
    public static String digest(String text) {
        MessageDigest md = create();
        try {
            md.update(text.getBytes("UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            // The platform charset is used only if UTF-8 is refused.
            md.update(text.getBytes());
        }
        return toHex(md.digest());
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Two lower-case digits per byte, high nibble first, so 0x0f gives "0f" with its
            // leading zero.
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
