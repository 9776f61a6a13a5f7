package app.util;

import java.io.UnsupportedEncodingException;

/**
 * Pinyin initials for sorting Chinese names. The first level of GB2312 orders its 3755 common
 * characters by pinyin, so a character's area-position code tells its initial from the table of
 * first codes below. Letters and digits pass through lower-cased; other characters are kept.
 */
public final class PinyinUtil {

    /** Area-position code of the first character of each initial, and the end of level one. */
    private static final int[] FIRST_CODES = {1601, 1637, 1833, 2078, 2274, 2302, 2433, 2594, 2787,
            3106, 3212, 3472, 3635, 3722, 3730, 3858, 4027, 4086, 4390, 4558, 4684, 4925, 5249, 5590};
    /**
     * FIRST_CODES must hold exactly one entry more than this table, as the loop reads
     * FIRST_CODES[i + 1].
     */
    private static final char[] INITIALS = "abcdefghjklmnopqrstwxyz".toCharArray();

    private PinyinUtil() {
    }

    /** For example "张三 Li" gives "zs li"; null gives null. */
    public static String toPinyin(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // ASCII is only lower-cased. Every other character becomes an initial or is kept as it
            // is.
            sb.append(c < 0x80 ? Character.toLowerCase(c) : initialOf(c));
        }
        return sb.toString();
    }

    private static char initialOf(char c) {
        byte[] bytes;
        try {
            // A character GBK cannot encode, or one that encodes to a single byte, is kept as it
            // is.
            bytes = String.valueOf(c).getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
            return c;
        }
        if (bytes.length != 2) {
            return c;
        }
        // Each byte minus 160 gives area and position. For example, bytes 0xB0 0xA1 give 16 * 100
        // + 1 = 1601.
        int code = ((bytes[0] & 0xff) - 160) * 100 + ((bytes[1] & 0xff) - 160);
        // Codes outside the level-one range match no slot and fall through.
        for (int i = INITIALS.length - 1; i >= 0; i--) {
            if (code >= FIRST_CODES[i] && code < FIRST_CODES[i + 1]) {
                return INITIALS[i];
            }
        }
        return c;
    }
}
