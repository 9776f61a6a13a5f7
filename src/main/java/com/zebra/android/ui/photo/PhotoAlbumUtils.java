package com.zebra.android.ui.photo;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.zebra.android.data.AlbumDataHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the device's pictures from MediaStore and groups them by folder for the album list.
 */
public class PhotoAlbumUtils {

    private static final String[] PROJECTION = {
            MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME
    };

    /** The shown name of a folder: its media name, else the last part of its path. */
    public static String getAlbumName(Context context, String folderName, String name) {
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        return folderName == null ? "" : new File(folderName).getName();
    }

    /**
     * Lists the folders that hold pictures, newest pictures first, and stores every picture path
     * by folder (AlbumDataHelper.replaceAlbumPaths) for the folder screen. Each folder counts how
     * many of selectedPaths it holds. Null when MediaStore can't be read.
     */
    public static List<PhotoAlbumItem> getPhotoAlbumItems(Context context, ArrayList<String> selectedPaths) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION,
                    null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
            if (c == null) {
                return null;
            }
            Map<String, List<String>> folders = new LinkedHashMap<String, List<String>>();
            Map<String, String> names = new LinkedHashMap<String, String>();
            List<AlbumPathItem> pathItems = new ArrayList<AlbumPathItem>();
            while (c.moveToNext()) {
                String path = c.getString(0);
                if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
                    continue;
                }
                String folder = new File(path).getParent();
                List<String> paths = folders.get(folder);
                if (paths == null) {
                    paths = new ArrayList<String>();
                    folders.put(folder, paths);
                    names.put(folder, c.getString(1));
                }
                paths.add(path);
                pathItems.add(new AlbumPathItem(folder, paths.get(0), path));
            }
            AlbumDataHelper.replaceAlbumPaths(context, pathItems);

            List<PhotoAlbumItem> items = new ArrayList<PhotoAlbumItem>(folders.size());
            for (Map.Entry<String, List<String>> folder : folders.entrySet()) {
                int selected = 0;
                if (selectedPaths != null) {
                    for (String path : folder.getValue()) {
                        if (selectedPaths.contains(path)) {
                            selected++;
                        }
                    }
                }
                items.add(new PhotoAlbumItem(folder.getKey(), names.get(folder.getKey()), folder.getValue().get(0),
                        folder.getValue().size(), selected));
            }
            return items;
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }
}
