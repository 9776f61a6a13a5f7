package com.zebra.android.bo;

import android.text.TextUtils;

/**
 * Five tab-separated fields; empty values are written and read as "null".
 */
public class DelimitedRecord {
    private String longitude;
    private String latitude;
    private String city;
    private String extra;
    private String remark;

    /**
     * Field order on the line is longitude, latitude, city, remark, extra; a line with fewer than
     * five fields throws ArrayIndexOutOfBoundsException.
     */
    public DelimitedRecord(String str) {
        // split drops trailing empty strings, so "a\tb\t\t\t" gives only two pieces;
        // toTabSeparated writes "null" for empties to keep all five.
        String[] pieces = str.split("\t");

        // Both an empty piece and the literal "null" read back as null, so the real value "null"
        // cannot be stored.
        this.longitude = !TextUtils.isEmpty(pieces[0]) && !pieces[0].equals("null") ? pieces[0] : null;
        this.latitude = !TextUtils.isEmpty(pieces[1]) && !pieces[1].equals("null") ? pieces[1] : null;
        this.city = !TextUtils.isEmpty(pieces[2]) && !pieces[2].equals("null") ? pieces[2] : null;
        this.remark = !TextUtils.isEmpty(pieces[3]) && !pieces[3].equals("null") ? pieces[3] : null;
        this.extra = !TextUtils.isEmpty(pieces[4]) && !pieces[4].equals("null") ? pieces[4] : null;
    }

    /**
     * Argument order is longitude, latitude, remark, extra, city, which differs from the line
     * order.
     */
    public DelimitedRecord(String longitude, String latitude, String remark, String extra, String city) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.city = city;
        this.extra = extra;
        this.remark = remark;
    }

    /**
     * Example: longitude "A" with all else empty gives "A\tnull\tnull\tnull\tnull". Fields must
     * not contain tabs or the split shifts them.
     */
    public String toTabSeparated() {
        StringBuilder builder = new StringBuilder();
        builder.append(TextUtils.isEmpty(longitude) ? "null" : longitude).append("\t");
        builder.append(TextUtils.isEmpty(latitude) ? "null" : latitude).append("\t");
        builder.append(TextUtils.isEmpty(city) ? "null" : city).append("\t");
        builder.append(TextUtils.isEmpty(remark) ? "null" : remark).append("\t");
        builder.append(TextUtils.isEmpty(extra) ? "null" : extra);
        return builder.toString();
    }

    public String getLongitude() {
        return longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getCity() {
        return city;
    }

    public String getExtra() {
        return extra;
    }

    public String getRemark() {
        return remark;
    }
}
