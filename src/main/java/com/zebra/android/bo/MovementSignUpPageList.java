/*
 * Holds one page of event sign-ups: the paging fields, the totalNumber, checkedNumber and
 * noCheckNumber counts, and the list of MovementSignUpUser entries. JSON_CREATOR builds an
 * instance from a server JSON object through readFromJson, which hands each element of the
 * "SignUpList" array to MovementSignUpUser.signUpJsonCreator. CREATOR and writeToParcel move the
 * same seven fields across a Parcel in one fixed order, so readFromParcel and writeToParcel must
 * always be changed together.
 */
package com.zebra.android.bo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MovementSignUpPageList implements Parcelable, app.http.JsonModel {

    private List<MovementSignUpUser> signUpUsers;
    private int pageNo;
    private int pageSize;
    private boolean hasNext;
    private int totalNumber;
    private int checkedNumber;
    private int noCheckNumber;


    public MovementSignUpPageList() {
    }

    protected MovementSignUpPageList(Parcel in) {
        readFromParcel(in);
    }

    public static final Creator<MovementSignUpPageList> CREATOR = new Creator<MovementSignUpPageList>() {
        @Override
        public MovementSignUpPageList createFromParcel(Parcel in) {
            return new MovementSignUpPageList(in);
        }

        @Override
        public MovementSignUpPageList[] newArray(int size) {
            return new MovementSignUpPageList[size];
        }
    };

    public List<MovementSignUpUser> getSignUpUsers() {
        return signUpUsers;
    }

    public int getPageNo() {
        return pageNo;
    }

    public int getPageSize() {
        return pageSize;
    }

    public boolean getHasNext() {
        return hasNext;
    }

    /**
     * hasNext is the only field with a setter, so it can be overridden after the page is parsed.
     */
    public void setHasNext(boolean hasNext) {
        this.hasNext = hasNext;
    }

    public int getTotalNumber() {
        return totalNumber;
    }

    public int getCheckedNumber() {
        return checkedNumber;
    }

    public int getNoCheckNumber() {
        return noCheckNumber;
    }

    public static app.http.ObjectParser JSON_CREATOR = new app.http.ObjectParser<app.http.JsonModel>() {

        @Override
        public app.http.JsonModel parse(JSONObject jsonObject) throws JSONException {
            MovementSignUpPageList entry = new MovementSignUpPageList();
            entry.readFromJson(jsonObject);
            return entry;
        }
    };

    private void readFromJson(JSONObject jsonObject) throws JSONException {
        // Each optInt or optBoolean call falls back to 0 or false when its key is missing, so a
        // sparse response still parses.
        pageNo = jsonObject.optInt("pageNo");
        pageSize = jsonObject.optInt("pageSize");
        hasNext = jsonObject.optBoolean("hasNext");
        totalNumber = jsonObject.optInt("totalNumber");
        checkedNumber = jsonObject.optInt("checkedNumber");
        noCheckNumber = jsonObject.optInt("noCheckNumber");

        // A missing or non-array "SignUpList" leaves signUpUsers null rather than empty, while a
        // present but empty array gives an empty list.
        JSONArray signupJsonArray = jsonObject.optJSONArray("SignUpList");
        if (signupJsonArray != null) {
            signUpUsers = new ArrayList<>(signupJsonArray.length());
            for (int i = 0; i < signupJsonArray.length(); i++) {
                // getJSONObject throws JSONException for an element that is not an object, and
                // that aborts the whole parse.
                JSONObject json = signupJsonArray.getJSONObject(i);
                MovementSignUpUser user = (MovementSignUpUser) MovementSignUpUser.signUpJsonCreator.parse(json);
                // At each step i equals the current size, so add(i, ...) appends and keeps the
                // server's order.
                signUpUsers.add(i, user);
            }
        } else {
            signUpUsers = null;
        }
    }

    @Override
    public String toString() {
        // Only the list and the paging fields appear here; the three counts are left out.
        return "MovementSignUpPageList{" +
                "SignUpList=" + signUpUsers +
                ", mPageNum=" + pageNo +
                ", mPageSize=" + pageSize +
                ", mHasNext=" + hasNext +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeTypedList stores a null list as a -1 length, which createTypedArrayList turns back
        // into null, so a page without SignUpList keeps its null list across a Parcel.
        dest.writeTypedList(signUpUsers);
        dest.writeInt(pageNo);
        dest.writeInt(pageSize);
        // The boolean travels as the int 1 or 0, and readFromParcel treats only 1 as true.
        dest.writeInt(hasNext ? 1 : 0);
        dest.writeInt(totalNumber);
        dest.writeInt(checkedNumber);
        dest.writeInt(noCheckNumber);
    }

    private void readFromParcel(Parcel in) {
        // Reads in exactly the order writeToParcel writes: list, pageNo, pageSize, hasNext,
        // totalNumber, checkedNumber, noCheckNumber.
        signUpUsers = in.createTypedArrayList(MovementSignUpUser.CREATOR);
        pageNo = in.readInt();
        pageSize = in.readInt();
        hasNext = in.readInt() == 1;
        totalNumber = in.readInt();
        checkedNumber = in.readInt();
        noCheckNumber = in.readInt();
    }
}
