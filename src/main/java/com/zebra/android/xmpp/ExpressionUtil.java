/*
 * Finds bracketed three-digit codes such as [002] in chat text and covers them with ImageSpans
 * showing the matching emoticon drawables; it also builds such codes from picker positions. Codes
 * fall into three ranges, 0–75, 201–254 and 300–351, and each range has its own drawable array.
 * The first and third arrays hold a chat_delete entry after every 20 icons, so lookups shift the
 * index past those entries. applySpans drives the text path and takes icons from loadSmallBitmap
 * or loadLargeBitmap. Those two decode a drawable, scale it to a square and keep a weak reference
 * per resource id in two static caches. buildCode and buildSpannedImage go the other way, from a
 * position and type to the code text.
 */
package com.zebra.android.xmpp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.SparseArray;

import com.zebra.paoyou.R;

import app.util.ToastUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表情匹配处理类
 *
 */
public class ExpressionUtil {
    private static final String TAG = "ExpressionUtil";

    // 表情符号-数字类
    static final int GROUP_SIZE = 7 * 3;
    /**
     * Entries per page of GROUP2. GROUP_SIZE of 21 fits the other two arrays, where every 21st
     * entry is chat_delete.
     */
    static final int SMALL_GROUP_SIZE = 8;
    // 以下对[xxx]类型格式的表情匹配做统一的使用区分
    // [nnn]
    private static final String REGEX_DIGITS3 = "\\[(\\d{3})\\]";
    // [n]、[nn]、[nnn]、[nnnn]
    private static final String REGEX_NAME4 = "\\[(\\S{1,4})\\]";
    // [n]
    private static final String REGEX_NAME1 = "\\[(\\S{1})\\]";

    private static final int GROUP2_MIN = 201;//[201]
    private static final int GROUP2_MAX = 254;//[254]

    private static final int GROUP1_MIN = 0;
    private static final int GROUP1_MAX = 75;
    /**
     * First GROUP1 code that sits after the first chat_delete entry, so code 20 is read from index
     * 21.
     */
    private static final int GROUP1_SHIFT_START = 19 + 1;

    private static final int GROUP3_MIN = 300;//[变形]
    private static final int GROUP3_MAX = 351;

    // 预编译表情匹配类型的正则表达式
    private static Pattern PATTERN_DIGITS3 = Pattern.compile(REGEX_DIGITS3, Pattern.CASE_INSENSITIVE);
    /**
     * Also matches digit codes, since \S covers digits, so [123] counts as a name code as well.
     */
    private static Pattern PATTERN_NAME4 = Pattern.compile(REGEX_NAME4, Pattern.CASE_INSENSITIVE);
    /**
     * Used only by the second pass of replaceShortcuts.
     */
    private static Pattern PATTERN_NAME1 = Pattern.compile(REGEX_NAME1, Pattern.CASE_INSENSITIVE);

    /**
     * Key-to-value table read by replaceShortcuts; keys and values are the text between the
     * brackets, without the brackets. This class only reads it.
     */
    public static HashMap<String, String> shortcuts = new HashMap<String, String>();


    /**
     * Holds the exptype values that buildCode and buildSpannedImage accept.
     */
    public class ExpressionType {
        public static final int TYPE_PLAIN=0;//普通表情  000~075
        public static final int TYPE_GROUP2=2;//小表情  201~254
        public static final int TYPE_GROUP3=3;//变形 300~351
    }

    /**
     * Index equals code for 0–19, then code + 1, + 2 and + 3 after each chat_delete entry; 80
     * entries in all, the last one being chat_delete.
     */
    static final int[] GROUP1_ICONS = {
            R.drawable.chat_f000/**"000"**/, R.drawable.chat_f001, R.drawable.chat_f002, R.drawable.chat_f003,
            R.drawable.chat_f004, R.drawable.chat_f005, R.drawable.chat_f006, R.drawable.chat_f007,
            R.drawable.chat_f008, R.drawable.chat_f009, R.drawable.chat_f010, R.drawable.chat_f011,
            R.drawable.chat_f012, R.drawable.chat_f013, R.drawable.chat_f014, R.drawable.chat_f015,
            R.drawable.chat_f016, R.drawable.chat_f017, R.drawable.chat_f018, R.drawable.chat_f019,
            R.drawable.chat_delete, R.drawable.chat_f020, R.drawable.chat_f021, R.drawable.chat_f022,
            R.drawable.chat_f023, R.drawable.chat_f024, R.drawable.chat_f025, R.drawable.chat_f026,
            R.drawable.chat_f027, R.drawable.chat_f028, R.drawable.chat_f029, R.drawable.chat_f030,
            R.drawable.chat_f031, R.drawable.chat_f032, R.drawable.chat_f033, R.drawable.chat_f034,
            R.drawable.chat_f035, R.drawable.chat_f036, R.drawable.chat_f037, R.drawable.chat_f038,
            R.drawable.chat_f039, R.drawable.chat_delete, R.drawable.chat_f040, R.drawable.chat_f041, R.drawable.chat_f042,
            R.drawable.chat_f043, R.drawable.chat_f044, R.drawable.chat_f045, R.drawable.chat_f046,
            R.drawable.chat_f047, R.drawable.chat_f048, R.drawable.chat_f049, R.drawable.chat_f050,
            R.drawable.chat_f051, R.drawable.chat_f052, R.drawable.chat_f053, R.drawable.chat_f054,
            R.drawable.chat_f055, R.drawable.chat_f056, R.drawable.chat_f057, R.drawable.chat_f058,
            R.drawable.chat_f059, R.drawable.chat_delete, R.drawable.chat_f060, R.drawable.chat_f061, R.drawable.chat_f062,
            R.drawable.chat_f063, R.drawable.chat_f064, R.drawable.chat_f065, R.drawable.chat_f066,
            R.drawable.chat_f067, R.drawable.chat_f068, R.drawable.chat_f069, R.drawable.chat_f070,
            R.drawable.chat_f071, R.drawable.chat_f072, R.drawable.chat_f073, R.drawable.chat_f074,
            R.drawable.chat_f075, R.drawable.chat_delete
    };

     /**
      * One entry per code from 201 to 254 and no delete entries, so the index is code - 201; 54
      * entries.
      */
     static final int[] GROUP2_ICONS = {
            R.drawable.chat_f201/**"201"**/, R.drawable.chat_f202, R.drawable.chat_f203, R.drawable.chat_f204,
            R.drawable.chat_f205, R.drawable.chat_f206, R.drawable.chat_f207, R.drawable.chat_f208,
            R.drawable.chat_f209, R.drawable.chat_f210, R.drawable.chat_f211, R.drawable.chat_f212,
            R.drawable.chat_f213, R.drawable.chat_f214, R.drawable.chat_f215, R.drawable.chat_f216,
            R.drawable.chat_f217, R.drawable.chat_f218, R.drawable.chat_f219, R.drawable.chat_f220,
            R.drawable.chat_f221, R.drawable.chat_f222, R.drawable.chat_f223, R.drawable.chat_f224,
            R.drawable.chat_f225, R.drawable.chat_f226, R.drawable.chat_f227, R.drawable.chat_f228,
            R.drawable.chat_f229, R.drawable.chat_f230, R.drawable.chat_f231, R.drawable.chat_f232,
            R.drawable.chat_f233, R.drawable.chat_f234, R.drawable.chat_f235, R.drawable.chat_f236,
            R.drawable.chat_f237, R.drawable.chat_f238, R.drawable.chat_f239, R.drawable.chat_f240,
            R.drawable.chat_f241, R.drawable.chat_f242, R.drawable.chat_f243, R.drawable.chat_f244,
            R.drawable.chat_f245, R.drawable.chat_f246, R.drawable.chat_f247, R.drawable.chat_f248,
            R.drawable.chat_f249, R.drawable.chat_f250, R.drawable.chat_f251, R.drawable.chat_f252,
            R.drawable.chat_f253, R.drawable.chat_f254/**"254"**/
    };

    /**
     * Codes 300–351 plus three chat_delete entries placed as in GROUP1, 55 entries in all, so the
     * same index shift applies once 300 is subtracted.
     */
    static final int[] GROUP3_ICONS = {
            R.drawable.base_300/**"300"**/, R.drawable.base_301, R.drawable.base_302, R.drawable.base_303,
            R.drawable.base_304, R.drawable.base_305, R.drawable.base_306, R.drawable.base_307,
            R.drawable.base_308, R.drawable.base_309, R.drawable.base_310, R.drawable.base_311,
            R.drawable.base_312, R.drawable.base_313, R.drawable.base_314, R.drawable.base_315,
            R.drawable.base_316, R.drawable.base_317, R.drawable.base_318, R.drawable.base_319,
            R.drawable.chat_delete, R.drawable.base_320, R.drawable.base_321, R.drawable.base_322,
            R.drawable.base_323, R.drawable.base_324, R.drawable.base_325, R.drawable.base_326,
            R.drawable.base_327, R.drawable.base_328, R.drawable.base_329, R.drawable.base_330,
            R.drawable.base_331, R.drawable.base_332, R.drawable.base_333, R.drawable.base_334,
            R.drawable.base_335, R.drawable.base_336, R.drawable.base_337, R.drawable.base_338,
            R.drawable.base_339, R.drawable.chat_delete,R.drawable.base_340, R.drawable.base_341, R.drawable.base_342,
            R.drawable.base_343, R.drawable.base_344, R.drawable.base_345, R.drawable.base_346,
            R.drawable.base_347, R.drawable.base_348, R.drawable.base_349, R.drawable.base_350,
            R.drawable.base_351, R.drawable.chat_delete
    };

    /**
     * Integer division: 80 / 21 gives 3 here, 54 / 8 gives 6 and 55 / 21 gives 2.
     */
    static int GROUP1_PAGES = GROUP1_ICONS.length / GROUP_SIZE;
    static int GROUP2_PAGES = GROUP2_ICONS.length / SMALL_GROUP_SIZE;
    static int GROUP3_PAGES = GROUP3_ICONS.length / GROUP_SIZE;

    /**
     * Keyed by drawable id. Weak references let bitmaps no longer in use be collected, after which
     * the loaders decode them again. Separate maps keep the 25- and 33-sized copies of one
     * drawable apart.
     */
    private static final SparseArray<WeakReference<Bitmap>> smallBitmapCache = new SparseArray<WeakReference<Bitmap>>();
    private static final SparseArray<WeakReference<Bitmap>> largeBitmapCache = new SparseArray<WeakReference<Bitmap>>();

    /**
     * Accepts only exactly five characters: "[", three digits, "]". "[12]", "[0123]" and "[abc]"
     * all give -1, so -1 means the text is not a code.
     */
    private static int parseEmojiCode(String msg) {
        int result = -1;
        if (!TextUtils.isEmpty(msg) && msg.length() == 5 && (msg.startsWith("[") && msg.endsWith("]"))) {
            String substring = msg.substring(1, 4);
            if (TextUtils.isDigitsOnly(substring)) {
                result = Integer.parseInt(substring);
            }
        }
        return result;
    }

    /**
     * 判断当前表情码是否是小表情范围
     */
    public static boolean isGroup2Expression(String msg) {
        // A code at the end of longer text is cut down to its last five characters. Text shorter
        // than five characters is left as it is, and a null msg throws.
        if (msg.endsWith("]") && !msg.startsWith("[") && msg.length() >= 5) {
            msg = msg.substring(msg.length() - 5, msg.length());
        }
        int code = ExpressionUtil.parseEmojiCode(msg);
        // True only for codes 201–254; for example, "hi[205]" is cut to "[205]" and gives true,
        // while "[075]" gives false.
        return code >= GROUP2_MIN && code <= GROUP2_MAX ? true : false;
    }

    /**
     * 判断当前表情码是否是不属于任何已知表情范围的数字码
     */
    public static boolean isGroup1Expression(String msg) {
        int code = ExpressionUtil.parseEmojiCode(msg);
        // The clause "code < GROUP1_MIN || code > GROUP1_MAX" makes this true only for
        // non-negative codes outside 0–75, 201–254 and 300–351. For example, [100] is true and
        // [010] is false.
        boolean result = code >= 0 && (code < GROUP1_MIN || code > GROUP1_MAX) && (code < GROUP2_MIN || code > GROUP2_MAX) && (code < GROUP3_MIN || code > GROUP3_MAX);
        return result;
    }


    /**
     * 判断当前表情码是否是被屏蔽的表情（当前没有屏蔽的表情）
     */
    public static boolean isExcludedCode(String msg) {
        // Returns false for every input, null included, without reading msg.
        return false;
    }

    /**
     * 判断是否含有数字类型的标识符
     */
    public static boolean containsNumericCode(String msg) {
        // Finds a [ddd] code anywhere in the text, not only a code that makes up the whole
        // message.
        if (TextUtils.isEmpty(msg))
            return false;
        else
            return PATTERN_DIGITS3.matcher(msg).find();
    }

    /**
     * 判断是否含有字符类型的标识符
     */
    public static boolean containsNameCode(String msg) {
        // The text must end with "]", but the match may be anywhere, so "[ab] ok]" gives true.
        if (!TextUtils.isEmpty(msg) && msg.endsWith("]"))
            return PATTERN_NAME4.matcher(msg).find();
        else
            return false;
    }

    // 快捷加载
    private static void applyDefaultSpans(Context context, Spannable s) {
        // includeNameCodes false shows GROUP2 icons whatever the text length; icons use the 25
        // size.
        applySpans(context, s, false, false);
    }

    // 列表加载
    private static void applyNumericSpans(Context context, Spannable s) {
        // Same as applyDefaultSpans, but with the 33-size bitmaps.
        applySpans(context, s, false, true);
    }

    /**
     * 处理带有表情文字
     *
     * @param includeNameCodes 为true且文本长度大于5时不显示小表情
     * @param listUse          是否是列表加载（列表加载会使用略大的表情图）
     */
    private static void applySpans(Context context, Spannable s,
                                   boolean includeNameCodes, boolean listUse) {
        Matcher m;

        {//有数字表情指示器

            // With includeNameCodes, a GROUP2 code gets an image only when the whole text is at
            // most five characters, that is, the code alone: "[205]" shows its icon but "hi [205]"
            // does not.
            boolean onlyShowBigExpression = includeNameCodes && s.length() > 5;

            m = PATTERN_DIGITS3.matcher(s);
            while (m.find()) {
                int iconResId = 0;
                // Three matched digits always parse to 0–999, so there is no overflow. Codes
                // outside the three ranges keep iconResId 0.
                int code = Integer.parseInt(m.group(1));//数字指示器如2 "[002]"中的002

                if (code >= GROUP1_MIN && code <= GROUP1_MAX) {
                    {
                        // Skips the chat_delete entries: code 25 reads index 26, code 45 reads
                        // index 47 and code 75 reads index 78.
                        int idx = code;
                        // 图标数组中每20个表情后插入了一个删除按钮，需要跳过
                        if (code >= 60) {
                            idx = code + 3;
                        } else if (code >= 40) {
                            idx = code + 2;
                        } else if (code >= GROUP1_SHIFT_START) {
                            idx = code + 1;
                        }

                        if (idx < GROUP1_ICONS.length && idx >= 0) {
                            iconResId = GROUP1_ICONS[idx];
                        }
                    }

                } else if (code >= GROUP2_MIN && code <= GROUP2_MAX) {//小表情判断
                    // The GROUP2 array has no delete entries, so code 230 reads index 29.
                    int idx = code - GROUP2_MIN;
                    if (idx < GROUP2_ICONS.length && idx>= 0 && !onlyShowBigExpression) {
                        if (!onlyShowBigExpression)
                            iconResId = GROUP2_ICONS[idx];
                    }
                } else if (code >= GROUP3_MIN && code <= GROUP3_MAX) {//新变形表情
                    // Same shift as GROUP1 once 300 is subtracted: code 325 reads index 26 and
                    // code 351 reads index 53.
                    int idx = code - GROUP3_MIN;
                    // 图标数组中每20个表情后插入了一个删除按钮，需要跳过
                    if (idx >= 60) {
                        idx = idx + 3;
                    } else if (idx >= 40) {
                        idx = idx + 2;
                    } else if (idx >= GROUP1_SHIFT_START) {
                        idx = idx + 1;
                    }
                    if (idx < GROUP3_ICONS.length && idx>= 0) {
                        iconResId = GROUP3_ICONS[idx];
                    }
                }

                // Without an icon the range still gets a span, but its object is the digit String,
                // so the text shows as typed.
                Object span = m.group(1);
                if (iconResId != 0) {
                    // listUse picks the 33-size bitmap for lists and the 25-size one otherwise;
                    // the same ImageSpan path follows in both cases.
                    Bitmap bitmap = listUse ? loadLargeBitmap(context,
                            iconResId) : loadSmallBitmap(context,
                            iconResId);
                    span = new ImageSpan(context, bitmap);
                }
                // SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed at either edge out of the image span.
                s.setSpan(span, m.start(), m.end(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * 表情快捷替换
     */
    public static String replaceShortcuts(Context context, String input) {
        Matcher m;

        // Pass 1 looks up keys of one to four non-space characters; a null input throws here.
        m = PATTERN_NAME4.matcher(input);
        while (m.find()) {
            String key = m.group(1);
            String replacement = shortcuts.get(key);
            if (replacement != null) {
                // This replaces every bracketed occurrence of the key, keeping the brackets.
                // The matcher keeps scanning the text it was built from, not the updated input.
                input = input.replace("[" + key + "]", "[" + replacement + "]");
            }
        }
        // Pass 2 scans the text as already rewritten, looking for single-character keys, so a
        // one-character value written by pass 1 is looked up again.
        m = PATTERN_NAME1.matcher(input);
        while (m.find()) {
            String key = m.group(1);
            String replacement = shortcuts.get(key);
            if (replacement != null) {
                input = input.replace("[" + key + "]", "[" + replacement + "]");
            }
        }

        return input;
    }

    /**
     * Returns the cached bitmap while its weak reference still holds it. Otherwise it decodes the
     * drawable and scales it to a square with side ToastUtil.dpToPx(context, 33.0F), ignoring
     * aspect ratio, then caches it. It returns null when the resource cannot be decoded.
     */
    public static Bitmap loadLargeBitmap(Context context, int resId) {
        WeakReference<Bitmap> ref = largeBitmapCache.get(resId);
        Bitmap bitmap = null;
        if (ref != null) {
            bitmap = ref.get();
            if (bitmap != null) {
                return bitmap;
            }
        }
        Bitmap smallBsource = BitmapFactory.decodeResource(context.getResources(), resId);
        if (smallBsource == null) {
            return null;
        }
        int mDpi = ToastUtil.dpToPx(context, 33.0F);
        bitmap = Bitmap.createScaledBitmap(smallBsource, mDpi, mDpi, true);
        if (bitmap == null)
            return null;

        largeBitmapCache.put(resId, new WeakReference<Bitmap>(bitmap));
        return bitmap;
    }

    /**
     * Same as loadLargeBitmap, with a 25.0F side and its own cache.
     */
    public static Bitmap loadSmallBitmap(Context context, int resId) {
        WeakReference<Bitmap> ref = smallBitmapCache.get(resId);
        Bitmap bitmap = null;
        if (ref != null) {
            bitmap = ref.get();
            if (bitmap != null) {
                return bitmap;
            }
        }
        Bitmap smallBsource = BitmapFactory.decodeResource(context.getResources(), resId);
        if (smallBsource == null) {
            return null;
        }

        int mDpi = ToastUtil.dpToPx(context, 25.0F);
        bitmap = Bitmap.createScaledBitmap(smallBsource, mDpi, mDpi, true);
        if (bitmap == null)
            return null;

        smallBitmapCache.put(resId, new WeakReference<Bitmap>(bitmap));
        return bitmap;
    }

    /**
     * Hides GROUP2 icons in any text longer than five characters and uses the small bitmaps.
     */
    public static SpannableString toSpannable(Context context, String text) {
        return buildSpannable(context, text, true);
    }

    /**
     * Like toSpannable, but with the large bitmaps.
     */
    public static SpannableString toSpannableWithImages(Context context, String text) {
        SpannableString spannable = new SpannableString(text);
        applySpans(context, spannable, true, true);
        return spannable;
    }

    /**
     * With includeNameCodes false, every GROUP2 code gets its icon whatever the text length.
     */
    public static SpannableString buildSpannable(Context context, String input, boolean includeNameCodes) {
        SpannableString message = new SpannableString(input);
        applySpans(context, message, includeNameCodes, false);

        return message;
    }

    /**
     * Returns 0 unless msg is exactly one five-character code in 201–254; "[230]" gives chat_f230,
     * at index 29.
     */
    public static int getGroup2ResId(String msg) {
        int result = 0;
        int code = ExpressionUtil.parseEmojiCode(msg);
        if (code >= 0 && code >= GROUP2_MIN && code <= GROUP2_MAX) {
            int idx = code - GROUP2_MIN;
            if (idx < GROUP2_ICONS.length && idx >= 0) {
                result = GROUP2_ICONS[idx];
            }
        }
        return result;
    }
    /**
     * Builds a code from a zero-based picker position. GROUP2 adds 1 first, so position 0 of
     * GROUP2 gives "[201]" and of GROUP3 gives "[300]". Any other exptype gives null.
     */
    public static String buildCode(int id, int exptype) {
        String code = null;
        if (exptype == ExpressionType.TYPE_PLAIN) {//表情类型
            if (id < 10) {
                // Plain codes are the position zero-padded to three digits: 7 gives "[007]" and 42
                // gives "[042]".
                code = "[00" + id + "]";
            } else if (id < 100) {
                code = "[0" + id + "]";
            } else {
                code = "[" + id + "]";
            }
        } else if (exptype == ExpressionType.TYPE_GROUP3) {//新变形
            // GROUP3 codes are 300 + position, so position 0 gives "[300]".
            int outId = id;
            if (outId < 10) {
                code = "[30" + outId + "]";
            } else if (outId < 100) {
                code = "[3" + outId + "]";
            } else {
                // From 100 up the position is written bare, so 100 gives "[100]", not a 3xx code.
                code = "[" + outId + "]";
            }
        } else if (exptype == ExpressionType.TYPE_GROUP2) {//小表情
            // Example: position 12 gives outId 13 and "[213]".
            int outId = id +1;
            if (outId < 10) {
                code = "[20" + outId + "]";
            } else if (outId < 100) {
                code = "[2" + outId + "]";
            } else {
                code = "[" + outId + "]";
            }
        }
        return code;
    }

    /**
     * Returns the same code text that buildCode makes, with a small-size ImageSpan over it when an
     * icon is found and decodes.
     */
    public static Spanned buildSpannedImage(Context mContext, int id, int exptype) {
    	SpannableString ss = null;
        String code = null;
        // realId is the numeric code used for the icon lookup: the id itself for TYPE_PLAIN, 300 +
        // id for GROUP3, and id + 201 for GROUP2.
        int realId = id;
        if (exptype == ExpressionType.TYPE_PLAIN) {
            if (id < 10) {
                code = "[00" + id + "]";
            } else if (id < 100) {
                code = "[0" + id + "]";
            } else {
                code = "[" + id + "]";
            }
        } else if (exptype == ExpressionType.TYPE_GROUP3) {//新变形表情
            // As in buildCode, there is no +1 here: the GROUP3 text is "[3" + id + "]", and the
            // icon is looked up from 300 + id. For example, id 5 gives "[305]" and icon base_305.
            if (id < 10) {
                code = "[30" + id + "]";
            } else if (id < 100) {
                code = "[3" + id + "]";
            } else {
                code = "[" + id + "]";
            }
            realId = GROUP3_MIN + id;
        } else if (exptype == ExpressionType.TYPE_GROUP2) {//小表情
            int outId = id + 1;
            if (outId < 10) {
                code = "[20" + outId + "]";
            } else if (outId < 100) {
                code = "[2" + outId + "]";
            } else {
                code = "[" + outId + "]";
            }
            // Position 0 gives outId 1, code "[201]" and realId 201, which reads index 0.
            realId = outId + 200;
        }

        int iconResId = 0;
        // Same index rules as applySpans; the three ranges do not overlap, so testing GROUP3
        // before GROUP2 changes nothing. Example: TYPE_PLAIN id 25 reads index 26.
        if (realId >= GROUP1_MIN && realId <= GROUP1_MAX) {
            {
                int idx = realId;
                // 图标数组中每20个表情后插入了一个删除按钮，需要跳过
                if (realId >= 60) {
                    idx = realId + 3;
                } else if (realId >= 40) {
                    idx = realId + 2;
                } else if (realId >= GROUP1_SHIFT_START) {
                    idx = realId + 1;
                }

                if (idx < GROUP1_ICONS.length && idx >= 0) {
                    iconResId = GROUP1_ICONS[idx];
                }
            }

        } else if (realId >= GROUP3_MIN && realId <= GROUP3_MAX) {
            int idx = realId - GROUP3_MIN;

            // 图标数组中每20个表情后插入了一个删除按钮，需要跳过
            if (idx >= 60) {
                idx = idx + 3;
            } else if (idx >= 40) {
                idx = idx + 2;
            } else if (idx >= GROUP1_SHIFT_START) {
                idx = idx + 1;
            }
            if (idx < GROUP3_ICONS.length && idx>= 0) {
                iconResId = GROUP3_ICONS[idx];
            }
        } else if (realId >= GROUP2_MIN && realId <= GROUP2_MAX) {
            int idx = realId - GROUP2_MIN;
            if (idx < GROUP2_ICONS.length && idx>= 0) {
                iconResId = GROUP2_ICONS[idx];
            }
        }

        ss = new SpannableString(code);
        if (iconResId != 0) {
        	Bitmap mbitmap  = loadSmallBitmap(mContext, iconResId);
        	// If decoding fails, the code text is returned without an image.
        	if (mbitmap != null) {
	            ImageSpan localImageSpan = new ImageSpan(mContext, mbitmap);
	            ss.setSpan(localImageSpan, 0, code.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        	}
        }
        return ss;
    }
}
