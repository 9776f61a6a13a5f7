/*
 * A Parcelable value for one image in an album: its folder name, a cover path and its file path.
 * Equality, hashing and ordering use only the folder name and the file path, so two items that
 * differ only in cover path are equal. This lets lists built separately be matched with contains
 * and removeAll.
 */
package com.zebra.android.ui.photo;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

public class AlbumPathItem implements Parcelable, Comparable {

    public static final Parcelable.Creator<AlbumPathItem> CREATOR = new Creator<AlbumPathItem>() {

        @Override
        public AlbumPathItem createFromParcel(Parcel source) {
            return createItem(source);
        }

        public AlbumPathItem createItem(Parcel source) {
            return new AlbumPathItem(source);
        }

        @Override
        public AlbumPathItem[] newArray(int size) {
            return newItemArray(size);
        }

        public AlbumPathItem[] newItemArray(int size) {
            return new AlbumPathItem[size];
        }
    };

    private String folderName;
    private String coverPath;
    private String filePath;

    /**
     * Throws ClassCastException for any argument that is not an AlbumPathItem.
     */
    @Override
    public int compareTo(@NonNull Object another) {
        return compareItems((AlbumPathItem) another);
    }

    public AlbumPathItem(String folderName, String coverPath, String filePath) {
        this.folderName = folderName;
        this.coverPath = coverPath;
        this.filePath = filePath;
    }

    /**
     * Reads the fields in the order writeToParcel writes them. Changing one order without the
     * other would swap the values.
     */
    private AlbumPathItem(Parcel source) {
        this.folderName = source.readString();
        this.coverPath = source.readString();
        this.filePath = source.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(folderName);
        dest.writeString(coverPath);
        dest.writeString(filePath);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getFolderName() {
        return folderName;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * folderName and filePath must be non-null here, and in equals and compareItems, since methods
     * are called on them directly.
     */
    @Override
    public int hashCode() {
        return (folderName.hashCode() + 629) * 37 + filePath.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof AlbumPathItem) {
            AlbumPathItem pathItem = (AlbumPathItem) other;
            return (folderName.equals(pathItem.folderName) && filePath
                    .equals(pathItem.filePath));
        }
        return false;
    }

    /**
     * Orders by folder name first, then by file path, both using String's lexicographic order.
     */
    public int compareItems(@NonNull AlbumPathItem item) {
        int result = folderName.compareTo(item.folderName);
        if (result == 0) {
            result = filePath.compareTo(item.filePath);
        }
        return result;
    }
}
