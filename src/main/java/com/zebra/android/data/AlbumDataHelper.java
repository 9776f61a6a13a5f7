/*
 * Static helpers that read and write two provider tables through the ContentResolver: one caches
 * album photo records, the other holds scanned local image paths keyed by folder name. Both URIs
 * come from the authority given by MainContentProvider plus a fixed path segment. Photos become
 * ContentValues through toContentValues on insert and are rebuilt from cursor rows by readPhoto on
 * query, and the row _id doubles as each photo's sort order. Writers catch every Throwable, print
 * it and return false; queries return null on failure. The inserts, path replacement and state
 * updates are synchronized on the class, while the queries and deletes are not.
 */
package com.zebra.android.data;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import com.zebra.android.bo.AlbumPhoto;
import com.zebra.android.ui.photo.AlbumPathItem;

import hk.taldazo.common.data.NoteContract;

import java.util.ArrayList;
import java.util.List;

/**
 * 相册访问数据辅助函数
 */
public class AlbumDataHelper {

    /**
     * Path rows keep the folder name in EXTCOL1 and the file path in EXTCOL2, as replaceAlbumPaths
     * writes them, so this matches every path of one folder.
     */
    private static final String PATH_EXT_SELECTION = "EXTCOL1=?";
    /**
     * The four placeholders bind in this order: parentId, userId, albumId, albumType, which is the
     * order of the args array in queryAlbumPhotos.
     */
    private static final String ALBUM_PHOTO_SELECTION = "PARENDID=? AND USERID=? AND ALBUMID=? AND ALBUMTYPE=?";
    private static final String LOCAL_UUID_SELECTION = "LOCALPHOTOUUID=?";
    /**
     * Projection for queryAlbumPhotos; readPhoto looks up every one of these 16 columns by name,
     * so the spellings here must match the stored column names exactly.
     */
    private static final String[] PHOTO_COLUMNS = new String[]{
            "_id", "PARENDID", "PARENDNAME",
            "USERID", "ALBUMID", "PHOTOID",
            "CREATE_TIME", "FILEPATH", "STATE",
            "PTOTOURL", "PHOTOURLSMALL", "DESCRIPTION",
            "PHOTOUUID", "LOCALPHOTOUUID", "IMAGE_COUNT",
            "ALBUMTYPE"
    };


    /**
     * 获取相册缓存的Uri地址
     */
    public static Uri getAlbumCacheUri(Context context) {
        // The same authority is handed to applyBatch by the batch writers, so the URI and the
        // batch target the same provider.
        String authority = MainContentProvider.getDataAuthority(context);
        return NoteContract.buildUri(authority, "albumcaches");
    }

    /**
     * 获取相册本地图片的Uri地址
     */
    public static Uri getAlbumLocalUri(Context context) {
        String authority = MainContentProvider.getDataAuthority(context);
        return NoteContract.buildUri(authority, "albumlocals");
    }

    /**
     * 批量插入该相册缓存数据,注意每个实体在插入数据库时会自动更新排序号
     */
    public static synchronized boolean insertAlbumPhotos(Context context, List<AlbumPhoto> photos) {
        try {
            Uri uri = getAlbumCacheUri(context);
            // One insert operation per photo, in list order, so result i belongs to photo i.
            ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
            for (AlbumPhoto photo : photos) {
                ContentValues cv = toContentValues(photo);
                ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(uri);
                builder.withValues(cv);
                operationList.add(builder.build());
            }
            String authority = MainContentProvider.getDataAuthority(context);
            // Runs all the inserts as one applyBatch call; the results come back in the order of
            // the operations.
            ContentProviderResult[] results = context.getContentResolver().applyBatch(authority, operationList);
            for (int i = 0; i < results.length; i++) {
                ContentProviderResult result = results[i];
                // parseId takes the trailing number of the returned row URI, the new _id, and
                // stores it as the sort order. For example, rows given _id 41 and 42 give the two
                // photos sort orders 41 and 42, and readPhoto later reads _id back into the same
                // field.
                long id = ContentUris.parseId(result.uri);
                photos.get(i).setSortOrder(id);
            }
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 清空并重新写入已扫描的所有图片路径(文件夹名及文件路径), 每批最多100条
     */
    public static synchronized boolean replaceAlbumPaths(Context context, List<AlbumPathItem> items) {
        try {
            Uri uri = getAlbumLocalUri(context);
            int count = items.size();
            if (count > 0) {
                ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                // The delete goes first in the first batch, so all old path rows are removed
                // before any new row is inserted.
                operations.add(ContentProviderOperation.newDelete(uri).build());
                int index = 0;
                // Ceiling division into batches of at most 100 inserts: 250 items give
                // (250+99)/100 = 3 batches of 100, 100 and 50, the first also carrying the delete.
                int size = (count + 99) / 100;
                String authority = MainContentProvider.getDataAuthority(context);
                for (int o = 0; o < size; o++) {
                    int offset = 0;
                    // index runs on across batches while offset restarts at 0, so each item is
                    // inserted exactly once.
                    while (offset < 100 && index < count) {
                        ContentValues cv = new ContentValues();
                        AlbumPathItem item = items.get(index);
                        cv.put("EXTCOL1", item.getFolderName());
                        cv.put("EXTCOL2", item.getFilePath());
                        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(uri);
                        builder.withValues(cv);
                        operations.add(builder.build());
                        ++offset;
                        ++index;
                    }
                    // Each batch is a separate applyBatch call, so if a later one throws, this
                    // code does not undo the delete or the batches already applied, and false is
                    // returned.
                    if (operations.size() > 0)
                        context.getContentResolver().applyBatch(authority, operations);
                    // Clearing is needed so the next batch does not run the delete and the earlier
                    // inserts again.
                    operations.clear();
                }
            } else {
                // An empty list just wipes every path row with one delete and still returns true.
                context.getContentResolver().delete(uri, null, null);
            }
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 查询该相册文件夹下的所有图片路径
     */
    public static List<AlbumPathItem> queryAlbumPaths(Context context, String folderName) {
        Cursor c = null;
        try {
            Uri uri = getAlbumLocalUri(context);
            String[] selectionArgs = {folderName};
            // A null projection asks for all columns; only EXTCOL2 is read below.
            c = context.getContentResolver().query(uri, null, PATH_EXT_SELECTION, selectionArgs, null);

            List<AlbumPathItem> items = new ArrayList<AlbumPathItem>(c.getCount());
            int pathIdx = c.getColumnIndex("EXTCOL2");
            while (c.moveToNext()) {
                // The folder name is taken from the argument rather than the row, since the
                // selection guarantees they are equal.
                AlbumPathItem item = new AlbumPathItem(folderName, null, c.getString(pathIdx));
                items.add(item);
            }
            // Closed here on success; the finally block then sees it closed and skips it.
            c.close();
            return items;
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        // null signals a failure, distinct from the empty list returned when no rows match.
        return null;
    }

    /**
     * 查询该相册对应的所有相册图片
     */
    public static List<AlbumPhoto> queryAlbumPhotos(Context context, String userId, String parentId, String albumId, int albumType) {
        Cursor c = null;
        try {
            Uri uri = getAlbumCacheUri(context);
            // albumType is bound as a string because selection arguments are strings.
            String[] selectionArgs = new String[]{parentId, userId, albumId, String.valueOf(albumType)};
            c = context.getContentResolver().query(uri, PHOTO_COLUMNS, ALBUM_PHOTO_SELECTION, selectionArgs, null);

            List<AlbumPhoto> items = new ArrayList<AlbumPhoto>(c.getCount());
            while (c.moveToNext()) {
                AlbumPhoto photo = readPhoto(c);
                items.add(photo);
            }
            c.close();
            return items;
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        // null on failure, an empty list when the album has no cached photos.
        return null;
    }

    /**
     * 根据ID更新该相册缓存的图片状态
     */
    public static synchronized boolean updatePhotoStateById(Context context, long id, AlbumPhoto.UploadState state) {
        try {
            Uri uri = getAlbumCacheUri(context);
            String[] selectionArgs = new String[]{String.valueOf(id)};

            ContentValues cv = new ContentValues();
            // The enum is stored as its int value; readPhoto turns it back with fromValue.
            cv.put("STATE", state.getValue());
            int r = context.getContentResolver().update(uri, cv, "_id=?", selectionArgs);
            // True only when at least one row changed, so an unknown id gives false.
            if (r > 0)
                return true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 根据本地唯一ID更新该相册缓存的图片状态
     */
    public static synchronized boolean updatePhotoStateByUuid(Context context, String uuid, AlbumPhoto.UploadState state) {
        try {
            Uri uri = getAlbumCacheUri(context);
            String[] selectionArgs = new String[]{uuid};

            ContentValues cv = new ContentValues();
            cv.put("STATE", state.getValue());
            // Every row carrying this local UUID is updated, not just the first.
            int r = context.getContentResolver().update(uri, cv, LOCAL_UUID_SELECTION, selectionArgs);
            if (r > 0)
                return true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 根据ID删除该相册缓存图片
     */
    public static boolean deletePhotoById(Context context, long id) {
        try {
            Uri uri = getAlbumCacheUri(context);
            String[] selectionArgs = new String[]{String.valueOf(id)};
            // False when no row has this _id as well as on failure.
            int r = context.getContentResolver().delete(uri, "_id=?", selectionArgs);
            if (r > 0)
                return true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 根据本地唯一ID删除该相册缓存图片
     */
    public static boolean deletePhotoByUuid(Context context, String uuid) {
        try {
            Uri uri = getAlbumCacheUri(context);
            String[] selectionArgs = new String[]{uuid};
            // Removes every row with this local UUID; false if none matched.
            int r = context.getContentResolver().delete(uri, LOCAL_UUID_SELECTION, selectionArgs);
            if (r > 0)
                return true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 按本地唯一ID批量删除相册缓存图片, 没有可删除的ID时视为成功
     */
    public static boolean deleteLocalPhotos(Context context, List<AlbumPhoto> photos) {
        try {
            Uri uri = getAlbumCacheUri(context);
            StringBuilder sb = new StringBuilder();
            for (AlbumPhoto photo : photos) {
                // Photos without a local UUID are skipped rather than written as NULL, which IN
                // could not match anyway.
                if (photo.getPhotoLocalUuid() != null) {
                    if (sb.length() > 0)
                        sb.append(",");
                    // appendEscapedSQLString wraps the value in single quotes and doubles any
                    // quote inside, so each UUID lands in the clause as a string literal.
                    DatabaseUtils.appendEscapedSQLString(sb, photo.getPhotoLocalUuid());
                }
            }
            // Nothing to delete counts as success and the provider is not called.
            if (sb.length() == 0)
                return true;

            sb.append(")");
            // The prefix is inserted after the loop so the comma logic only sees values; UUIDs a
            // and b give LOCALPHOTOUUID IN ('a','b').
            sb.insert(0, "LOCALPHOTOUUID IN (");

            // No selection args because the values are already inlined in the clause.
            int r = context.getContentResolver().delete(uri, sb.toString(), null);
            // False when none of the listed UUIDs matched a row.
            if (r > 0)
                return true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Column indices are looked up by name for each row, so the projection order in PHOTO_COLUMNS
     * does not matter.
     */
    private static AlbumPhoto readPhoto(Cursor c) {
        int idxParentId = c.getColumnIndex("PARENDID");
        int idxParentName = c.getColumnIndex("PARENDNAME");
        int idxAlbumId = c.getColumnIndex("ALBUMID");
        int idxAlbumType = c.getColumnIndex("ALBUMTYPE");
        int idxUserId = c.getColumnIndex("USERID");
        int idxPhotoId = c.getColumnIndex("PHOTOID");
        int idxFilePath = c.getColumnIndex("FILEPATH");
        int idxDescription = c.getColumnIndex("DESCRIPTION");
        int idxPhotoUrl = c.getColumnIndex("PTOTOURL");
        int idxPhotoUrlSmall = c.getColumnIndex("PHOTOURLSMALL");
        int idxState = c.getColumnIndex("STATE");
        int idxCreateTime = c.getColumnIndex("CREATE_TIME");
        int idxPhotoUuid = c.getColumnIndex("PHOTOUUID");
        int idxLocalUuid = c.getColumnIndex("LOCALPHOTOUUID");
        int idxImageCount = c.getColumnIndex("IMAGE_COUNT");
        // _id feeds the sort order, mirroring insertAlbumPhotos, which sets the sort order from
        // the new row's _id.
        int idxSortOrder = c.getColumnIndex("_id");

        AlbumPhoto photo = new AlbumPhoto();
        photo.setParentId(c.getString(idxParentId));
        photo.setParentName(c.getString(idxParentName));
        photo.setAlbumId(c.getString(idxAlbumId));
        photo.setAlbumType(c.getInt(idxAlbumType));
        photo.setUserId(c.getString(idxUserId));
        photo.setPhotoId(c.getInt(idxPhotoId));
        photo.setFilePath(c.getString(idxFilePath));
        photo.setDescription(c.getString(idxDescription));
        photo.setPhotoUrl(c.getString(idxPhotoUrl));
        photo.setPhotoUrlSmall(c.getString(idxPhotoUrlSmall));
        // The stored int goes back through fromValue to get the enum.
        photo.setState(AlbumPhoto.UploadState.fromValue(c.getInt(idxState)));
        photo.setCreateTime(c.getLong(idxCreateTime));
        photo.setPhotoUuid(c.getString(idxPhotoUuid));
        photo.setPhotoLocalUuid(c.getString(idxLocalUuid));
        photo.setSortOrder(c.getLong(idxSortOrder));
        photo.setImageCount(c.getInt(idxImageCount));
        return photo;
    }

    /**
     * No _id is put, so the provider assigns it, and insertAlbumPhotos reads it back as the sort
     * order.
     */
    private static ContentValues toContentValues(AlbumPhoto photo) {
        ContentValues cv = new ContentValues();
        cv.put("PARENDID", photo.getParentId());
        // Null and empty text both become SQL NULL; PARENDID and ALBUMID are put as given, without
        // this check.
        if (!TextUtils.isEmpty(photo.getParentName()))
            cv.put("PARENDNAME", photo.getParentName());
        else
            cv.putNull("PARENDNAME");

        cv.put("ALBUMID", photo.getAlbumId());
        cv.put("ALBUMTYPE", photo.getAlbumType());
        if (!TextUtils.isEmpty(photo.getUserId()))
            cv.put("USERID", photo.getUserId());
        else
            cv.putNull("USERID");

        cv.put("PHOTOID", photo.getPhotoId());
        if (!TextUtils.isEmpty(photo.getFilePath()))
            cv.put("FILEPATH", photo.getFilePath());
        else
            cv.putNull("FILEPATH");

        if (!TextUtils.isEmpty(photo.getDescription()))
            cv.put("DESCRIPTION", photo.getDescription());
        else
            cv.putNull("DESCRIPTION");

        if (!TextUtils.isEmpty(photo.getPhotoUrl()))
            cv.put("PTOTOURL", photo.getPhotoUrl());
        else
            cv.putNull("PTOTOURL");

        if (!TextUtils.isEmpty(photo.getPhotoUrlSmall()))
            cv.put("PHOTOURLSMALL", photo.getPhotoUrlSmall());
        else
            cv.putNull("PHOTOURLSMALL");

        if (!TextUtils.isEmpty(photo.getPhotoUuid()))
            cv.put("PHOTOUUID", photo.getPhotoUuid());
        else
            cv.putNull("PHOTOUUID");

        if (!TextUtils.isEmpty(photo.getPhotoLocalUuid()))
            cv.put("LOCALPHOTOUUID", photo.getPhotoLocalUuid());
        else
            cv.putNull("LOCALPHOTOUUID");

        // getState must not be null here; a null state throws, which insertAlbumPhotos catches and
        // turns into false.
        cv.put("STATE", photo.getState().getValue());
        cv.put("CREATE_TIME", photo.getCreateTime());
        cv.put("IMAGE_COUNT", photo.getImageCount());
        return cv;
    }
}
