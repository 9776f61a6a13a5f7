/*
 * Reads a prebuilt SQLite table of country entries, each with a numeric code, names in several
 * languages and pinyin and abbreviation search fields. On first use, getHelper copies the database
 * file from the app's assets into the database directory and then keeps one SQLiteOpenHelper in a
 * volatile static, guarded by double-checked locking. The helper's onCreate and onUpgrade are
 * empty, so the schema and rows come only from the copied file. getAll and search both go through
 * queryCodes, which maps each cursor row to an InternationalCode and returns null instead of
 * throwing on failure.
 */
package com.zebra.android.data;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 国际电话区号工具类
 */
public class InternationalCodeDb {

    /**
     * Set only after the asset copy succeeds. It is volatile so that the unsynchronized fast-path
     * read in getHelper sees a fully constructed helper.
     */
    private static volatile DatabaseHelper sHelper = null;
    private static final Object sLock = new Object();

    /**
     * If the copy fails, sHelper stays null and null is returned, and the next call tries the copy
     * again. Passing the application context means the long-lived static helper keeps no reference
     * to the caller's context.
     */
    private static DatabaseHelper getHelper(Context context) {
        if (sHelper != null) {
            return sHelper;
        }
        synchronized (sLock) {
            if (sHelper != null) {
                return sHelper;
            }
            if (copyDatabaseIfNeeded(context.getApplicationContext())) {
                sHelper = new DatabaseHelper(context.getApplicationContext());
            }
        }
        return sHelper;
    }

    /**
     * An existing file counts as present only if its length is exactly 20 * 2048 = 40960 bytes. A
     * file of any other size, such as a partly written copy, is deleted and copied again. Returns
     * false if the file cannot be created, if createNewFile reports it already exists, or if the
     * copy throws.
     */
    public static boolean copyDatabaseIfNeeded(Context context) {
        File file = context.getDatabasePath(DatabaseHelper.DATABASE_NAME);
        if (file.exists()) {
            long filesize = file.length();
            if(filesize == 20 * 2048) {
                return true;
            }
            else {
                try {
                    file.delete();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }

        // The parent directory is created first because the databases directory may not exist
        // before any database has been opened.
        try {
            File fileParent = new File(file.getParent());
            if (!fileParent.exists()) fileParent.mkdirs();
            if (!file.createNewFile()) {
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        try {
            AssetManager am = context.getAssets();
            InputStream is = am.open(DatabaseHelper.DATABASE_NAME);
            OutputStream os = new FileOutputStream(file);
            // Copies in 1024-byte chunks until read returns -1 at end of stream. The > 0 test also
            // stops on a zero-byte read.
            byte[] data = new byte[1024];
            int count;
            while ((count = is.read(data)) > 0) {
                os.write(data, 0, count);
            }
            os.flush();
            os.close();

            is.close();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A separate size check: true for any existing file over 30000 bytes. It never triggers a
     * copy, so it reports false until something has called copyDatabaseIfNeeded or getHelper.
     */
    public static boolean isDatabaseReady(Context context) {
        File file = context.getDatabasePath(DatabaseHelper.DATABASE_NAME);
        return file.exists() && file.length() > 30000L;
    }


    private InternationalCodeDb() {
    }

    public static List<InternationalCode> getAll(Context context) {
        return queryCodes(context,null,null);
    }

    /**
     * A null or empty key falls back to getAll. Otherwise the key is wrapped in % and matched with
     * OR against five columns, so the key 86 matches any row whose code contains 86, such as 86 or
     * 886. The key is a bound argument, but a % or _ inside it still acts as a LIKE wildcard, and
     * SQLite LIKE ignores case for ASCII letters.
     */
    public static List<InternationalCode> search(Context context, String key) {
        List<InternationalCode> ret = null;
        if(!TextUtils.isEmpty(key)){
            //查询5个字段
            String wildcard = "%" + key + "%";
            String selection = InternationalCodeColumns.CODE + " like ?"
                    + " OR " + InternationalCodeColumns.FIRST_ABB + " like ?"
                    + " OR " + InternationalCodeColumns.ABBREVIATION + " like ?"
                    + " OR " + InternationalCodeColumns.FULL_PINYIN + " like ?"
                    + " OR " + InternationalCodeColumns.CN_NAME + " like ? ";
            ret = queryCodes(context,selection,new String[]{wildcard,wildcard,wildcard,wildcard,wildcard});
        } else {
            ret = getAll(context);
        }
        return ret;
    }

    /**
     * A null selection with null arguments returns every row. Returns null rather than an empty
     * list when the helper cannot be created or any step throws, so callers must handle null. The
     * cursor is closed in finally on every path.
     */
    private static List<InternationalCode> queryCodes(Context context, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            DatabaseHelper helper = getHelper(context);
            if(helper == null){
                return null;
            }
            SQLiteDatabase database = helper.getReadableDatabase();
            cursor = database.query(DatabaseHelper.TABLE_NAME,
                    ALL_COLUMNS,
                    selection,
                    selectionArgs,
                    null,null,null);
            List<InternationalCode> list = new ArrayList<>(cursor.getCount());
            while(cursor.moveToNext()) {
                list.add(readCode(cursor));
            }
            return list;
        }
        catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
        finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Columns fetched for each row. readCode finds them by name, so their order here does not
     * matter.
     */
    private static final String[] ALL_COLUMNS = new String[]{
            InternationalCodeColumns.CN_NAME,
            InternationalCodeColumns.EN_NAME,
            InternationalCodeColumns.ES_NAME,
            InternationalCodeColumns.TW_NAME,
            InternationalCodeColumns.CODE,
            InternationalCodeColumns.FIRST_ABB,
            InternationalCodeColumns.ABBREVIATION,
            InternationalCodeColumns.FULL_PINYIN,
            InternationalCodeColumns.EN_FIRST
    };

    /**
     * Each field is looked up by column name. en_first and first_abb are stored as text, and only
     * their first character is kept; a stored value "ab" becomes 'a'.
     */
    private static InternationalCode readCode(Cursor cursor) {
        InternationalCode bin = new InternationalCode();
        int _id = cursor.getColumnIndex(InternationalCodeColumns._ID);
        int cnName = cursor.getColumnIndex(InternationalCodeColumns.CN_NAME);
        int enName = cursor.getColumnIndex(InternationalCodeColumns.EN_NAME);
        int esName = cursor.getColumnIndex(InternationalCodeColumns.ES_NAME);
        int twName = cursor.getColumnIndex(InternationalCodeColumns.TW_NAME);
        int code = cursor.getColumnIndex(InternationalCodeColumns.CODE);
        int firstAbb = cursor.getColumnIndex(InternationalCodeColumns.FIRST_ABB);
        int abbreviation = cursor.getColumnIndex(InternationalCodeColumns.ABBREVIATION);
        int fullPinYin = cursor.getColumnIndex(InternationalCodeColumns.FULL_PINYIN);
        int enFirst = cursor.getColumnIndex(InternationalCodeColumns.EN_FIRST);

        bin.setAbbreviation(cursor.getString(abbreviation));
        bin.setCnName(cursor.getString(cnName));
        bin.setCode(cursor.getInt(code));
        bin.setEnFirst(cursor.getString(enFirst).charAt(0));
        bin.setEsName(cursor.getString(esName));
        bin.setFirstAbb(cursor.getString(firstAbb).charAt(0));
        bin.setFullPinYin(cursor.getString(fullPinYin));
        bin.setTwName(cursor.getString(twName));
        bin.setEnName(cursor.getString(enName));

        return bin;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        private static final String TABLE_NAME = "international_code";
        public static final String DATABASE_NAME = "international_code.db";

        public DatabaseHelper(Context context) {
            // Version 2 with empty callbacks: opening the copied file only records the version,
            // without touching tables. If the file carries a higher version, the default
            // onDowngrade throws, and queryCodes turns that into a null result.
            super(context, DATABASE_NAME, null, 2);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db,
                              int oldVersion, int newVersion) {
        }
    }

    /**
     * Column names inside the shipped database file. Nothing here creates the table, so these must
     * match the file exactly.
     */
    private static class InternationalCodeColumns implements BaseColumns {
        public static final String CN_NAME              = "cnName";
        public static final String EN_NAME              = "enName";
        public static final String ES_NAME              = "esName";
        public static final String TW_NAME              = "twName";
        public static final String CODE                 = "code";
        public static final String FIRST_ABB            = "first_abb";
        public static final String ABBREVIATION         = "abbreviation";
        public static final String FULL_PINYIN          = "full_pinyin";
        public static final String EN_FIRST             = "en_first";
    }
}
