/*
 * Wraps a User together with its contact-list data: contact id, join time, group, sort key, pinyin
 * and relation status. The JSON parser builds only the User, through User.PARSER, and leaves the
 * contact fields at their defaults. In the Parcel form the contact fields are written first and
 * then the User writes itself into the same parcel; reading mirrors that order. Several getters
 * read through to the wrapped user, so they need user to be non-null.
 */
package com.zebra.android.bo;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.http.JsonModel;
import app.http.ObjectParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 联系人类
 */
public class ContactUser implements Parcelable, JsonModel {

    /**
     * The default constructor makes an empty User so readFromParcel has an instance to fill.
     * setUser, updateFrom and the User constructor replace this reference as given.
     */
    private User user;
    private long contactId;
    private long joinTime;
    private String group;
    private String sortKey;
    private String pinyin;
    private int relation;

    public ContactUser() {
        this.user = new User();
    }

    /**
     * Stores the passed instance itself, so later changes to that User show through this contact.
     */
    public ContactUser(User user) {
        this.user = user;
    }


    public long getContactId() {
        return contactId;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    /**
     * 将当前联系人加入到联系人列表中的时间，来自接口返回值
     *
     * @param joinTime 时间戳
     */
    public void setJoinTime(long joinTime) {
        this.joinTime = joinTime;
    }

    /**
     * 获取联系人加入联系人列表的时间
     *
     * @return 时间戳
     */
    public long getJoinTime() {
        return joinTime;
    }


    /**
     * 设置联系人对应的拼音，用于字母分组排序显示
     *
     * @param pinyin 拼音
     */
    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    /**
     * 返回联系人的拼音，用于字母分组排序显示
     *
     * @return 拼音
     */
    public String getPinyin() {
        return pinyin;
    }

    public String getSortKey() {
        return sortKey;
    }

    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Returns the wrapped user's id. getUserAlias below returns the user's name.
     */
    public String getUserName() {
        return user.getUserId();
    }

    public String getUserAlias() {
        return user.getUserName();
    }

    /**
     * TextUtils.isEmpty treats null and "" the same way. For example, a remark of "" with user
     * name "A" gives "A", while a remark of "B" gives "B".
     */
    public String getDisplayName() {
        return !TextUtils.isEmpty(user.getRemark()) ? user.getRemark()
                : user.getUserName();
    }

    public int getRelation() {
        return relation;
    }

    public void setRelation(int relation) {
        this.relation = relation;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The six contact fields go first and the user's own data last. readFromParcel depends on
        // this split.
        dest.writeLong(contactId);
        dest.writeString(sortKey);
        dest.writeString(pinyin);
        dest.writeString(group);
        dest.writeLong(joinTime);
        dest.writeInt(relation);
        user.writeToParcel(dest, flags);
    }

    /**
     * Refills the existing User through its own readFromParcel instead of creating a new one, so
     * user must already be non-null when this runs.
     */
    private void readFromParcel(Parcel source) {
        contactId = source.readLong();
        sortKey = source.readString();
        pinyin = source.readString();
        group = source.readString();
        joinTime = source.readLong();
        relation = source.readInt();
        user.readFromParcel(source);
    }

    public ContactUser(Parcel in) {
        // this() creates the empty User that readFromParcel then fills.
        this();
        readFromParcel(in);
    }

    public static final Creator<ContactUser> CREATOR = new Creator<ContactUser>() {

        @Override
        public ContactUser[] newArray(int size) {
            return new ContactUser[size];
        }

        @Override
        public ContactUser createFromParcel(Parcel source) {
            return new ContactUser(source);
        }
    };

    /**
     * 关系状态：无效。即不存在好友关系。这种情况一般不需要认为是联系人。
     */
    public static final int STATUS_INACTIVE = 0;
    /**
     * 关系状态：正常。双方为好友关系。这种状态是标准的联系人。
     */
    public static final int STATUS_ACTIVE = 1;

    public static final ObjectParser jsonCreator = new ObjectParser() {

        @Override
        public JsonModel parse(JSONObject json) throws JSONException {
            // The User is parsed from the same JSON object. contactId, joinTime, relation, group,
            // sortKey and pinyin stay at 0 or null.
            User user = (User) User.PARSER.parse(json);
            return new ContactUser(user);
        }
    };

    /**
     * Takes the freshly loaded profile as this contact's user.
     */
    public void updateFrom(UserInfo info) {
        // Only the user reference changes. Contact id, join time, group, sort key, pinyin and
        // relation keep their values.
        this.user = info;
    }
}
