/*
 * Holds one ranking: its id and name, the full list of entries, the caller's own entries, and a
 * merged view of both. RankListParser builds it from JSON, with the two array keys and the rank
 * type set per parser; four preset parsers cover contest or league rankings for users or circles.
 * mergedRankList is filled only by calling mergeRanks or by reading from a Parcel, so
 * getMergedRankList returns null until one of those runs. All three lists travel through the
 * Parcel in a fixed order.
 */
package com.zebra.android.bo;

import android.os.Parcel;
import android.os.Parcelable;

import app.http.JsonModel;
import app.http.ObjectParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RankList implements Parcelable, JsonModel{

    private String rankListId;
    private String rankListName;
    private List<RankDetail> rankList;
    private List<RankDetail> myRankList;
    /**
     * The same list object is cleared and refilled on each merge, so a reference obtained earlier
     * changes when mergeRanks runs again.
     */
    private List<RankDetail> mergedRankList;

    public List<RankDetail> getRankList() {
        return rankList;
    }

    public List<RankDetail> getMyRankList() {
        return myRankList;
    }

    public List<RankDetail> getMergedRankList() {
        return  mergedRankList;
    }

    public String getRankListId() {
        return rankListId;
    }

    public String getRankListName() {
        return rankListName;
    }

    /**
     * If both source lists are null, returns null and leaves any earlier merged list untouched.
     * Otherwise it keeps rankList in order and then appends each myRankList entry whose objectId
     * is not already present. For example, ids [a,b] and [b,c] give [a,b,c]. Duplicates already
     * inside rankList are kept. Every entry compared needs a non-null objectId for the equals
     * call.
     */
    public List<RankDetail> mergeRanks(){
        if(rankList == null && myRankList == null){
            return null;
        }
        if(mergedRankList == null){
            mergedRankList = new ArrayList<RankDetail>();
        } else {
            mergedRankList.clear();
        }
        if (rankList != null){
            mergedRankList.addAll(rankList);
        }
        if(myRankList != null){
            // Each appended entry is also checked against entries appended before it, because
            // mergedRankList grows inside this loop.
            for(RankDetail rankDetail : myRankList){
                boolean theSame = false;
                for(RankDetail existed : mergedRankList){
                    if(existed.getObjectId().equals(rankDetail.getObjectId())){
                        theSame = true;
                        break;
                    }
                }
                if (!theSame){
                    mergedRankList.add(rankDetail);
                }
            }
        }
        return mergedRankList;
    }

    /**
     * createTypedArrayList returns null for a list that writeTypedList wrote as null, so null
     * lists survive the round trip.
     */
    private void readFromParcel(Parcel in){
        rankListId = in.readString();
        rankListName = in.readString();

        rankList = in.createTypedArrayList(RankDetail.CREATOR);
        myRankList = in.createTypedArrayList(RankDetail.CREATOR);
        mergedRankList = in.createTypedArrayList(RankDetail.CREATOR);

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(rankListId);
        dest.writeString(rankListName);
        // The three lists are written in the order readFromParcel reads them: full, mine, merged.
        dest.writeTypedList(rankList);
        dest.writeTypedList(myRankList);
        dest.writeTypedList(mergedRankList);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<RankList> CREATOR = new Creator<RankList>() {

        @Override
        public RankList createFromParcel(Parcel source) {
            RankList rankList = new RankList();
            rankList.readFromParcel(source);
            return rankList;
        }

        @Override
        public RankList[] newArray(int size) {
            return new RankList[size];
        }

    };

    /**
     * listKey and myListKey name the two JSON arrays to read. rankType is passed to each
     * RankDetail constructor to choose between "circleId" and "userId".
     */
    public static class RankListParser implements ObjectParser {
        private final String listKey,myListKey;
        private final int rankType;
        public RankListParser(String listKey, String myListKey, int rankType){
            this.listKey = listKey;
            this.myListKey = myListKey;
            this.rankType = rankType;
        }

        @Override
        public JsonModel parse(JSONObject jsonObject) throws JSONException {
            RankList rankList = new RankList();

            //contest info
            rankList.rankListId = jsonObject.optString("rankListId", null);
            // The explicit null fallback keeps a missing id or name as null, unlike RankDetail,
            // whose defaults are "".
            rankList.rankListName = jsonObject.optString("rankListName",null);

            //rank list
            JSONArray array = jsonObject.optJSONArray(listKey);
            if (array != null) {
                int count = array.length();
                rankList.rankList = new ArrayList<RankDetail>(count);
                JSONObject object;
                RankDetail detail;
                for (int i = 0; i < count; i++) {
                    object = array.getJSONObject(i);
                    detail = new RankDetail(rankType, object);
                    rankList.rankList.add(detail);
                }
            }

            //my rank list
            array = jsonObject.optJSONArray(myListKey);
            if (array != null) {
                int count = array.length();
                rankList.myRankList = new ArrayList<RankDetail>(count);
                JSONObject object;
                RankDetail detail;
                for (int i = 0; i < count; i++) {
                    object = array.getJSONObject(i);
                    detail = new RankDetail(rankType, object);
                    rankList.myRankList.add(detail);
                }
            }
            return rankList;
        }
    }

    /**
     * RankDetail treats only 1 as TYPE_CIRCLE, so the 0 parsers read "userId" and the 1 parsers
     * read "circleId".
     */
    private static final RankListParser CONTEST_USER_PARSER = new RankListParser("contestRankList", "myContestRankList", 0);
    private static final RankListParser CONTEST_CIRCLE_PARSER = new RankListParser("contestRankList", "myContestRankList", 1);
    private static final RankListParser LEAGUE_USER_PARSER = new RankListParser("leagueRankList", "myLeagueRankList", 0);
    private static final RankListParser LEAGUE_CIRCLE_PARSER = new RankListParser("leagueRankList", "myLeagueRankList", 1);

    /**
     * Only 0 selects the user parser. Any other value, 2 included, selects the circle parser.
     */
    public static RankListParser getContestParser(int rankType){
        return rankType == 0 ? CONTEST_USER_PARSER : CONTEST_CIRCLE_PARSER;
    }

    public static RankListParser getLeagueParser(int rankType){
        return rankType == 0 ? LEAGUE_USER_PARSER : RankList.LEAGUE_CIRCLE_PARSER;
    }

}
