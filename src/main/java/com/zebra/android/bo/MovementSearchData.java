package com.zebra.android.bo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The search of the recommended-movement screen: the sort order picked in its tabs and the
 * filter dialog's time, payment and price range (0 means no filter), sent by
 * ActivityApi.chooseActivities.
 */
public class MovementSearchData implements Parcelable {
    /**
     * Every field is 0 on a new instance, which means no filter for time, payment and price.
     */
    public int orderType;
    public int timeType;
    public int paymentType;
    public int minPrice;
    public int maxPrice;

    public MovementSearchData() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // These five ints are read back in exactly this order by CREATOR; reordering either side
        // mixes up the filters.
        dest.writeInt(orderType);
        dest.writeInt(timeType);
        dest.writeInt(paymentType);
        dest.writeInt(minPrice);
        dest.writeInt(maxPrice);
    }

    public static final Creator<MovementSearchData> CREATOR = new Creator<MovementSearchData>() {
        public MovementSearchData createFromParcel(Parcel source) {
            MovementSearchData data = new MovementSearchData();
            data.orderType = source.readInt();
            data.timeType = source.readInt();
            data.paymentType = source.readInt();
            data.minPrice = source.readInt();
            data.maxPrice = source.readInt();
            return data;
        }

        public MovementSearchData[] newArray(int size) {
            return new MovementSearchData[size];
        }
    };
}
