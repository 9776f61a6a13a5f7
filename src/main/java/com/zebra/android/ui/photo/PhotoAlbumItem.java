package com.zebra.android.ui.photo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One folder of local pictures in the album list: its path, shown name, cover picture, picture
 * count, and how many of its pictures are currently selected.
 */
public class PhotoAlbumItem implements Parcelable {

    public static final Parcelable.Creator<PhotoAlbumItem> CREATOR = new Creator<PhotoAlbumItem>() {
        @Override
        public PhotoAlbumItem createFromParcel(Parcel source) {
            return new PhotoAlbumItem(source);
        }

        @Override
        public PhotoAlbumItem[] newArray(int size) {
            return new PhotoAlbumItem[size];
        }
    };

    private final String folderName;
    private final String name;
    private final String coverPath;
    private final int photoCount;
    private int selectedCount;

    public PhotoAlbumItem(String folderName, String name, String coverPath, int photoCount, int selectedCount) {
        this.folderName = folderName;
        this.name = name;
        this.coverPath = coverPath;
        this.photoCount = photoCount;
        this.selectedCount = selectedCount;
    }

    private PhotoAlbumItem(Parcel source) {
        this(source.readString(), source.readString(), source.readString(), source.readInt(), source.readInt());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(folderName);
        dest.writeString(name);
        dest.writeString(coverPath);
        dest.writeInt(photoCount);
        dest.writeInt(selectedCount);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** The folder's path, which is also the key of its pictures in the album paths table. */
    public String getFolderName() {
        return folderName;
    }

    public String getName() {
        return name;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public int getPhotoCount() {
        return photoCount;
    }

    public int getSelectedCount() {
        return selectedCount;
    }

    public void setSelectedCount(int selectedCount) {
        this.selectedCount = selectedCount;
    }
}
