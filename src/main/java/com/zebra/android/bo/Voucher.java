/*
 * A voucher record with an id, a time value and a status. PARSER builds it from JSON, and it can
 * be flattened into an Android Parcel and rebuilt through CREATOR.
 */
package com.zebra.android.bo;

import android.os.Parcel;
import android.os.Parcelable;

import app.http.JsonModel;
import app.http.ObjectParser;

import org.json.JSONException;
import org.json.JSONObject;

public class Voucher implements Parcelable, JsonModel {

    private int voucherId;
    private long voucherTime;
    private int status;

    /**
     * Reads int, long, int in the order writeToParcel writes them. CREATOR calls it on a new
     * Voucher, since the class has no Parcel constructor.
     */
    private void readFromParcel (Parcel in) {
        voucherId = in.readInt();
        voucherTime = in.readLong();
        status = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(voucherId);
        dest.writeLong(voucherTime);
        dest.writeInt(status);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Voucher> CREATOR = new Creator<Voucher>() {
        @Override
        public Voucher createFromParcel(Parcel source) {
            Voucher voucher = new Voucher();
            voucher.readFromParcel(source);
            return voucher;
        }

        @Override
        public Voucher[] newArray(int size) {
            return new Voucher[size];
        }
    };

    /**
     * parseVoucher stores the JSON status as it is, so status may hold values other than these
     * two.
     */
    public static final int STATUS_UNUSED = 0;

    public static final int STATUS_USED = 1;

    public static ObjectParser PARSER = new ObjectParser(){
        @Override
        public Object parse(JSONObject json) throws JSONException {
            return parseVoucher(json);
        }

        public JsonModel parseVoucher(JSONObject json) throws JSONException {
            Voucher voucher = new Voucher();
            // All three keys are required. getInt and getLong throw JSONException when a key is
            // missing or can't be read as a number.
            voucher.voucherId = json.getInt("id");
            voucher.voucherTime = json.getLong("time");
            voucher.status = json.getInt("status");
            return voucher;
        }
    };

    public long getVoucherTime() {
        return voucherTime;
    }

    public int getStatus() {
        return status;
    }

    public int getVoucherId() {
        return voucherId;
    }

    public void setVoucherId(int voucherId) {
        this.voucherId = voucherId;
    }

    public void setVoucherTime(long voucherTime) {
        this.voucherTime = voucherTime;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
