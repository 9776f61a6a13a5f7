/*
 * Describes one ranking list (id, type, level, battle and subject type, province, city and store
 * scope, name and RankDetail entries), and can be built from two JSON shapes. jsonCreator reads a
 * full rank object with its detail list, copies the list's subjectType into every entry and then
 * sorts the entries. fillFromJson is package-visible and reads differently named keys from another
 * object, leaving the detail list null. Parcels carry all ten fields in one order, with the detail
 * list written as a typed list.
 */
package com.zebra.android.bo;

import android.os.Parcel;
import android.os.Parcelable;

import app.http.JsonModel;
import app.http.ObjectParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 排行榜。
 */
public class DiscoverRank implements Parcelable, JsonModel {

    private String rankListId;
    private int rankType;
    private int level;
    private int battleType;
    private int subjectType;
    private int provinceId;
    private int cityId;
    private int storeId;
    private String rankListName;
    /**
     * Stays null when the JSON had no "detailRankList" array or the rank was filled by
     * fillFromJson. The getter returns this list itself.
     */
    private List<RankDetail> detailRankList;

    public String getRankListId() {
        return rankListId;
    }

    public int getRankType() {
        return rankType;
    }

    public int getLevel() {
        return level;
    }

    public int getBattleType() {
        return battleType;
    }

    public int getSubjectType() {
        return subjectType;
    }

    public int getProvinceId() {
        return provinceId;
    }

    public int getCityId() {
        return cityId;
    }

    public int getStoreId() {
        return storeId;
    }

    public String getRankListName() {
        return rankListName;
    }

    public List<RankDetail> getDetailRankList() {
        return detailRankList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(rankListId);
        dest.writeInt(rankType);
        dest.writeInt(level);
        dest.writeInt(battleType);
        dest.writeInt(subjectType);
        dest.writeInt(provinceId);
        dest.writeInt(cityId);
        dest.writeInt(storeId);
        dest.writeString(rankListName);
        // A null list is written as count -1, and createTypedArrayList turns that back into null,
        // so null and empty stay distinct across a parcel.
        dest.writeTypedList(detailRankList);
    }

    private void readFromParcel(Parcel source) {
        rankListId = source.readString();
        rankType = source.readInt();
        level = source.readInt();
        battleType = source.readInt();
        subjectType = source.readInt();
        provinceId = source.readInt();
        cityId = source.readInt();
        storeId = source.readInt();
        rankListName = source.readString();
        // RankDetail.CREATOR rebuilds each entry in the order it was written.
        detailRankList = source.createTypedArrayList(RankDetail.CREATOR);
    }

    public static final Creator<DiscoverRank> CREATOR = new Creator<DiscoverRank>() {

        public DiscoverRank createFromParcel(Parcel source) {
            DiscoverRank rank = new DiscoverRank();
            rank.readFromParcel(source);
            return rank;
        }

        public DiscoverRank[] newArray(int size) {
            return new DiscoverRank[size];
        }

    };

    void fillFromJson(JSONObject json) throws JSONException {
        // Unlike jsonCreator, this reads "objectId", "description", "rankListType" and
        // "rankListLevel". No key is required: missing strings become null and missing numbers 0,
        // and the detail list is not touched.
        rankListId = json.optString("objectId", null);
        rankListName = json.optString("description", null);
        rankType = json.optInt("rankListType");
        level = json.optInt("rankListLevel");
        battleType = json.optInt("battleType");
        subjectType = json.optInt("subjectType");
        provinceId = json.optInt("provinceId");
        cityId = json.optInt("cityId");
        storeId = json.optInt("storeId");
    }

    public static ObjectParser jsonCreator = new ObjectParser() {
        @Override
        public JsonModel parse(JSONObject json) throws JSONException {
            DiscoverRank rank = new DiscoverRank();
            // "rankListId" and "type" are required, and getString or getInt throws when either is
            // missing. The other keys are optional. rankListName uses optString with no fallback,
            // so a missing name becomes an empty string, whereas fillFromJson gives null.
            rank.rankListId = json.getString("rankListId");
            rank.rankType = json.getInt("type");
            rank.level = json.optInt("level");
            rank.battleType = json.optInt("battleType");
            // Kept in a local variable so the loop below can copy it into each detail entry.
            int subjectType = json.optInt("subjectType");
            rank.provinceId = json.optInt("provinceId");
            rank.cityId = json.optInt("cityId");
            rank.storeId = json.optInt("storeId");
            rank.subjectType = subjectType;
            rank.rankListName = json.optString("rankListName");

            // optJSONArray returns null when the key is absent or is not an array. In that case
            // detailRankList stays null instead of becoming empty.
            JSONArray detail = json.optJSONArray("detailRankList");
            if(detail != null ){
                final int len = detail.length();
                rank.detailRankList = new ArrayList<RankDetail>(len);
                for (int i = 0; i < len; i++) {
                    // Each element must be an object, or getJSONObject throws and the whole rank
                    // fails to parse.
                    JSONObject job = detail.getJSONObject(i);
                    RankDetail d = (RankDetail) RankDetail.jsonParser.parse(job);
                    // 把列表的 subjectType 设置到每一项。
                    d.setSubjectType(subjectType);
                    rank.detailRankList.add(d);
                }
                // Sorts by RankDetail's own natural order, after every entry already carries the
                // subjectType.
                Collections.sort(rank.detailRankList);
            }

            return rank;
        }
    };
}
