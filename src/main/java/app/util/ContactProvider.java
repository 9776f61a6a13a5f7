package app.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

/**
 * Reads the phone book's numbers and turns numbers and sort keys into the forms the contact
 * screens compare and group by.
 */
public final class ContactProvider {

    /**
     * The columns each row of queryPhones holds, in this order.
     */
    private static final String[] PHONE_COLUMNS = {
            ContactsContract.CommonDataKinds.Phone._ID,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY};

    private ContactProvider() {
    }

    /**
     * One row a phone number with _id, display_name, data1, lookup, contact_id and sort_key,
     * ordered by sort key; null when the phone book cannot be read.
     */
    public static Cursor queryPhones(Context context) {
        // The query may return null, and the caller must close a returned cursor.
        return context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                PHONE_COLUMNS, null, null, ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY);
    }

    /** Keeps the digits and a leading '+', so "+86 138-0000 0000" gives "+8613800000000". */
    public static String normalizeNumber(String number) {
        if (number == null) {
            return "";
        }
        // Null input gives "" rather than null, so callers can compare results directly.
        StringBuilder sb = new StringBuilder(number.length());
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            // A '+' counts only before any kept character, so "0086+138" gives "0086138".
            if ((c >= '0' && c <= '9') || (c == '+' && sb.length() == 0)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The national number the server keeps: a normalized number without the "+" or "00" prefix
     * of the given country calling code (86 when none is given).
     */
    public static String formatNumber(Context context, String areaCode, String number) {
        // "+852" and "852" both give the code "852", and a null or empty code falls back to "86".
        String code = TextUtils.isEmpty(areaCode) ? "86" : areaCode.replace("+", "");
        // The number must not be null, and it is matched as given. For example, "+8613800000000"
        // loses four characters and gives "13800000000".
        if (number.startsWith("+" + code)) {
            return number.substring(code.length() + 1);
        }
        // "008613800000000" loses "0086" and gives "13800000000". A number with neither prefix is
        // returned unchanged.
        if (number.startsWith("00" + code)) {
            return number.substring(code.length() + 2);
        }
        return number;
    }

    /** The upper-case letter a sort key is grouped under, a Chinese one by its pinyin; else "#". */
    public static String getSortLetter(String sortKey) {
        if (TextUtils.isEmpty(sortKey)) {
            return "#";
        }
        // Only the first character is used. A digit, or a non-ASCII character that toPinyin keeps
        // as it is, fails the A to Z test and falls into "#".
        char c = Character.toUpperCase(PinyinUtil.toPinyin(sortKey.substring(0, 1)).charAt(0));
        return c >= 'A' && c <= 'Z' ? String.valueOf(c) : "#";
    }
}
