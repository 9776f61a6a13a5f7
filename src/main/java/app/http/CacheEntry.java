/*
 * Keeps response bodies as files in one directory: get reads a file back whole, with its
 * modification time as the stored date, and put writes one, creating the directory first; read or
 * write failures are printed and give null or nothing.
 */
package app.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * The stored response texts of one cache directory, one file per url and cache key.
 */
public class CacheEntry {
    private final File dir;

    CacheEntry(File dir) {
        this.dir = dir;
    }

    public static class CacheData {
        public final byte[] data;
        /**
         * When the response was stored.
         */
        public final Date date;

        CacheData(byte[] data, Date date) {
            this.data = data;
            this.date = date;
        }
    }

    private File fileFor(String url, String key) {
        // The name is two hex hash codes joined by "_", e.g. url "a" and key "a" give "61_61"; a
        // null key hashes as "null", and pairs with equal hashes share one file.
        return new File(dir, Integer.toHexString(url.hashCode()) + "_" + Integer.toHexString(String.valueOf(key).hashCode()));
    }

    /**
     * Null when nothing is stored for the url and key.
     */
    public CacheData get(String url, String key) {
        File file = fileFor(url, key);
        if (!file.isFile()) {
            return null;
        }
        try {
            byte[] data = new byte[(int) file.length()];
            FileInputStream in = new FileInputStream(file);
            try {
                int read = 0;
                // One read may return fewer bytes than asked, so this loops until the array is
                // full or the stream ends.
                while (read < data.length) {
                    int n = in.read(data, read, data.length - read);
                    if (n < 0) {
                        break;
                    }
                    read += n;
                }
            } finally {
                in.close();
            }
            return new CacheData(data, new Date(file.lastModified()));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    void put(String url, String key, byte[] data) {
        // Lets the first put succeed before the directory exists.
        dir.mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(fileFor(url, key));
            try {
                out.write(data);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
