// Stand-in for the device's media index (the MediaStore provider, which Robolectric lacks): lists
// the picture files found under external storage, as tests register it with
// Robolectric.setupContentProvider(MediaIndexProvider.class, MediaStore.AUTHORITY).
package standin.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class MediaIndexProvider extends ContentProvider {

    private static final String[] ALL = {
            MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_MODIFIED
    };

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<File> files = new ArrayList<File>();
        collect(Environment.getExternalStorageDirectory(), files);
        final boolean newestFirst = sortOrder != null && sortOrder.toUpperCase(Locale.US).contains("DESC");
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                int byTime = Long.compare(a.lastModified(), b.lastModified());
                return newestFirst ? -byTime : byTime;
            }
        });
        String[] columns = projection == null ? ALL : projection;
        MatrixCursor cursor = new MatrixCursor(columns);
        for (int i = 0; i < files.size(); i++) {
            File f = files.get(i);
            Object[] row = new Object[columns.length];
            for (int c = 0; c < columns.length; c++) {
                String col = columns[c];
                if (MediaStore.Images.Media._ID.equals(col)) row[c] = i + 1;
                else if (MediaStore.Images.Media.DATA.equals(col)) row[c] = f.getAbsolutePath();
                else if (MediaStore.Images.Media.BUCKET_DISPLAY_NAME.equals(col)) row[c] = f.getParentFile().getName();
                else if (MediaStore.Images.Media.DATE_MODIFIED.equals(col)) row[c] = f.lastModified() / 1000;
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    private static void collect(File dir, List<File> out) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            return;
        }
        for (File f : children) {
            String name = f.getName().toLowerCase(Locale.US);
            if (f.isDirectory()) {
                collect(f, out);
            } else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png") || name.endsWith(".gif")) {
                out.add(f);
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/image";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
