/*
 * Maps the app's language resource string to one of three languages.
 */
package app.data.session;

import android.content.Context;

import com.zebra.paoyou.R;

public enum Language {
    CN("CN"),
    TW("CN-TR"),
    EN("EN");

    private final String name;

    private Language(String name) {
        this.name = name;
    }

    public static Language fromCode(String code) {
        // Unknown codes fall back to CN; a null code throws.
        return code.equals(EN.name)?EN: code.equals(TW.name)?TW: CN;
    }

    public static Language fromContext(Context context) {
        return fromCode(context.getString(R.string.language));
    }

    /**
     * True only for CN; TW does not count.
     */
    public static boolean isChinese(Context context) {
        Language language = fromContext(context);
        return CN == language;
    }
}
