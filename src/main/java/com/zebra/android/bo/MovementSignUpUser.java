/*
 * Represents one user who signed up for an event, together with the ticket details of that
 * sign-up. It can be built from three JSON shapes: jsonCreator reads the plain user keys,
 * signUpJsonCreator reads the sign-up keys, and fromJson accepts either, while toJson writes the
 * plain keys back. A Parcel carries all ten fields in one fixed order. Equality, hashing and
 * ordering depend on userId alone, and toUser copies the profile fields into a User.
 */
package com.zebra.android.bo;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class MovementSignUpUser implements Parcelable, app.data.JsonSerializable, app.http.JsonModel, Comparable {

    /**
     * userId is the identity used by equals, hashCode and compareTo, and it must be non-null
     * before any of them is called, since each dereferences it.
     */
    private String userId;
    private String iconUrl;
    private String smallIconUrl;
    private String name;
    private String telNumber;
    private String gender;
    private int signUpNumber;

    private int codeStatus;
    private String numberCode;
    private String ticketType;

    /**
     * Comparable is used raw, so the argument arrives as Object; any argument that is not a
     * MovementSignUpUser throws ClassCastException from the cast.
     */
    @Override
    public int compareTo(Object another) {
        return compareUserId((MovementSignUpUser) another);
    }

    public MovementSignUpUser() {
    }

    /**
     * The one URL fills both iconUrl and smallIconUrl, so toUser later takes its first branch and
     * sets both User icons to it.
     */
    public MovementSignUpUser(String userId, String name, String smallIconUrl) {
        this.userId = userId;
        this.name = name;
        this.iconUrl = smallIconUrl;
        this.smallIconUrl = smallIconUrl;
    }


    private MovementSignUpUser(Parcel in) {
        readFromParcel(in);
    }

    public String getUserId() {
        return userId;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getSmallIconUrl() {
        return smallIconUrl;
    }

    public String getName() {
        return name;
    }

    public int getSignUpNumber() {
        return signUpNumber;
    }

    public String getTelNumber() {
        return telNumber;
    }

    public String getGender() {
        return gender;
    }

    public int getCodeStatus() {
        return codeStatus;
    }

    public String getNumberCode() {
        return numberCode;
    }

    public String getTicketType() {
        return ticketType;
    }

    public static final Creator<MovementSignUpUser> CREATOR = new Creator<MovementSignUpUser>() {
        @Override
        public MovementSignUpUser createFromParcel(Parcel in) {
            return new MovementSignUpUser(in);
        }

        @Override
        public MovementSignUpUser[] newArray(int size) {
            return new MovementSignUpUser[size];
        }
    };

    @Override
    public String toString() {
        return "MovementSignUpUser{" +
                "signUpUserId='" + userId + '\'' +
                ", signUpUserIconUrl='" + iconUrl + '\'' +
                ", signUpUserName='" + name + '\'' +
                ", telnumber='" + telNumber + '\'' +
                ", gender='" + gender + '\'' +
                ", signUpNumber=" + signUpNumber +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int hashCode() {
        // This matches equals in using only userId, so two sign-ups of the same user with
        // different tickets count as equal, and a HashSet keeps just the first of them.
        return userId.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also rejects null, so equals(null) returns false without touching userId.
        if (!(o instanceof MovementSignUpUser)) return false;
        MovementSignUpUser rhs = (MovementSignUpUser) o;
        return userId.equals(rhs.userId);
    }

    // Parses a plain user object (id, iconurl, smalliconurl, name, gender)
    public static app.http.ObjectParser jsonCreator = new app.http.ObjectParser<app.http.JsonModel>() {

        // The fields not read here, telNumber, signUpNumber, codeStatus, numberCode and
        // ticketType, keep their defaults of null or 0.
        @Override
        public app.http.JsonModel parse(JSONObject json) throws JSONException {
            MovementSignUpUser user = new MovementSignUpUser();
            user.userId = json.optString("id", null);
            user.iconUrl = json.optString("iconurl", null);
            user.smallIconUrl = json.optString("smalliconurl", null);
            user.name = json.optString("name", null);
            user.gender = json.optString("gender", null);
            return user;
        }
    };

    public static app.http.ObjectParser signUpJsonCreator = new app.http.ObjectParser<app.http.JsonModel>() {

        @Override
        public app.http.JsonModel parse(JSONObject json) throws JSONException {
            // The sign-up shape has a single icon key, so both icon fields get the same URL. A
            // missing string key gives null and a missing number gives 0.
            MovementSignUpUser user = new MovementSignUpUser();
            user.userId = json.optString("signUpUserId", null);
            user.iconUrl = json.optString("signUpUserIconUrl", null);
            user.smallIconUrl = json.optString("signUpUserIconUrl", null);
            user.name = json.optString("signUpUserName", null);
            user.telNumber = json.optString("telnumber", null);
            user.gender = json.optString("gender", null);
            user.signUpNumber = json.optInt("signUpNumber");
            user.codeStatus = json.optInt("codeStatus");
            user.numberCode = json.optString("numberCode", null);
            user.ticketType = json.optString("ticketType", null);
            return user;
        }
    };

    /**
     * Example: smallIconUrl "s" and iconUrl "b" give a small icon "s" and a full icon "b". With
     * smallIconUrl null, both User icons become iconUrl, which may itself be null. Sign-up-only
     * fields such as signUpNumber and codeStatus are not copied.
     */
    public User toUser() {
        User user = new User();
        user.setUserId(userId);
        if (smallIconUrl != null) {
            user.setUserIconUrlSmall(smallIconUrl);
            user.setUserIconUrl(iconUrl);
        } else {
            user.setUserIconUrlSmall(iconUrl);
            user.setUserIconUrl(iconUrl);
        }
        user.setUserName(name);
        user.setTelnumber(telNumber);
        user.setGender(gender);
        return user;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // readFromParcel must read these ten values in this same order; a field inserted on only
        // one side shifts every later value.
        dest.writeString(userId);
        dest.writeString(iconUrl);
        dest.writeString(smallIconUrl);
        dest.writeString(name);
        dest.writeString(telNumber);
        dest.writeString(gender);
        dest.writeInt(signUpNumber);
        dest.writeInt(codeStatus);
        dest.writeString(numberCode);
        dest.writeString(ticketType);
    }

    private void readFromParcel(Parcel parcel) {
        userId = parcel.readString();
        iconUrl = parcel.readString();
        smallIconUrl = parcel.readString();
        name = parcel.readString();
        telNumber = parcel.readString();
        gender = parcel.readString();
        signUpNumber = parcel.readInt();
        codeStatus = parcel.readInt();
        numberCode = parcel.readString();
        ticketType = parcel.readString();
    }

    /**
     * Accepts both key sets: the sign-up keys win when present, otherwise the plain keys written
     * by toJson are used.
     */
    @Override
    public void fromJson(JSONObject json) throws JSONException {
        // has() only checks that the key exists, so the sign-up key wins even when the plain key
        // is also present.
        if (json.has("signUpUserId")){
            userId = json.optString("signUpUserId", null);
        }else{
            userId = json.optString("id", null);
        }
        if (json.has("signUpUserIconUrl")){
            iconUrl = json.optString("signUpUserIconUrl", null);
            smallIconUrl = json.optString("signUpUserIconUrl", null);
        }else{
            // This branch reads "userIconUrl", the key toJson writes, not the "iconurl" key
            // that jsonCreator reads.
            iconUrl = json.optString("userIconUrl", null);
            smallIconUrl = json.optString("smalliconurl", null);
        }
        if (json.has("signUpUserName")){
            name = json.optString("signUpUserName", null);
        }else{
            name = json.optString("name", null);
        }

        // Both shapes share these keys; missing numbers read as 0.
        telNumber = json.optString("telnumber", null);
        gender = json.optString("gender", null);
        signUpNumber = json.optInt("signUpNumber");

        codeStatus = json.optInt("codeStatus");
        numberCode = json.optString("numberCode", null);
        ticketType = json.optString("ticketType", null);

    }

    @Override
    public void toJson(JSONObject json) throws JSONException {
        // Writes the plain keys only, so fromJson reads this output back through its fallback
        // branches.
        json.put("id", userId);
        // JSONObject.put with a null value removes the key instead of storing it, so a null field
        // is simply absent, and fromJson reads it back as null.
        json.put("userIconUrl", iconUrl);
        json.put("smalliconurl", smallIconUrl);
        json.put("name", name);
        json.put("telnumber", telNumber);
        json.put("gender", gender);
        json.put("signUpNumber", signUpNumber);
        json.put("codeStatus", codeStatus);
        json.put("numberCode", numberCode);
        json.put("ticketType", ticketType);

    }

    public int compareUserId(MovementSignUpUser rightMovementSignUpUser) {
        // This is plain String ordering by UTF-16 code unit, so "B" sorts before "a"; both userIds
        // must be non-null.
        return userId.compareTo(rightMovementSignUpUser.userId);
    }

}
