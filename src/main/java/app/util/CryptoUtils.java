package app.util;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of the text the app keeps in its preferences. The result is Base64 text of a
 * random 16-byte IV followed by the AES/CBC cipher text; the AES key is the MD5 of the key text.
 */
public final class CryptoUtils {

    private static final String KEY = "com.zebra.paoyou.prefs";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private CryptoUtils() {
    }

    /** The key text the app's own stores use. */
    public static String getKey() {
        return KEY;
    }

    /** Null when the text is null or cannot be encrypted. */
    public static String encrypt(String key, String text) {
        if (text == null) {
            return null;
        }
        try {
            // A fresh random IV is made on every call, so the same text encrypts differently each
            // time. decrypt reads the IV back from the first 16 bytes.
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new IvParameterSpec(iv));
            // UTF-8 here must match the charset decrypt uses.
            byte[] body = cipher.doFinal(text.getBytes("UTF-8"));
            byte[] out = new byte[iv.length + body.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(body, 0, out, iv.length, body.length);
            // NO_WRAP keeps the output on one line, and decrypt decodes it with the same flag.
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            // Any failure, including a null key, ends here and the caller sees only null.
            e.printStackTrace();
            return null;
        }
    }

    /** Null when the text is null, was not made by encrypt with this key, or is damaged. */
    public static String decrypt(String key, String text) {
        if (text == null) {
            return null;
        }
        try {
            byte[] in = Base64.decode(text, Base64.NO_WRAP);
            // Sixteen bytes or fewer hold only an IV and no cipher text.
            if (in.length <= 16) {
                return null;
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new IvParameterSpec(in, 0, 16));
            // The cipher text starts right after the 16-byte IV.
            return new String(cipher.doFinal(in, 16, in.length - 16), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static SecretKeySpec secretKey(String key) throws Exception {
        // MD5 always gives 16 bytes, so key text of any length makes an AES-128 key.
        return new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8")), "AES");
    }
}
