/*
 * Holds one match record on top of the fields kept by ActivityObject and converts it between JSON,
 * an Android Parcel and a copied instance. fromJson, toJson, writeToParcel and readFromParcel each
 * call the parent's version first and then handle this class's fields, so parent and subclass data
 * share one JSON object or one parcel stream. JSON_PARSER builds a new instance and fills it
 * through fromJson, and CREATOR builds one through the private Parcel constructor. A nested
 * MatchResult travels inside both forms. clone copies parent values through their getters and
 * setters instead of using Object.clone.
 */
package com.zebra.android.bo;

import android.os.Parcel;

import app.http.JsonModel;
import app.http.ObjectParser;

import app.util.JsonUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Match extends ActivityObject implements JsonModel {
    /**
     * Plain values copied straight from the JSON keys of the same name. status reads as 0 when its
     * key is absent, which matches none of the STATUS_* constants (1 to 6) at the end of the
     * class.
     */
    private String      typeName;
    private int         type;
    private int         status;

    /**
     * Filled from "subjectType", or from "subject" when that key is missing. toJson always writes
     * "subjectType", so a JSON round trip takes the first branch.
     */
    private int                                 subjectType;
    private String                              subjectId;
    private String                              subjectName;
    private String                              subjectIconUrl;
    private String                              subjectSmallIconUrl;
    private String                              objectId;
    private String                              objectName;
    private String                              objectIconUrl;
    private String                              objectSmallIconUrl;
    private String                              objectUserId;

    /**
     * A new Match starts at AT_LINE (1), but fromJson replaces it with optInt, so JSON without
     * this key yields 0, which is ON_LINE.
     */
    private int 	onLineOrTheLine 	= AT_LINE;
    private String 	area;
    /**
     * NaN when the JSON has no usable "budget" value, because optDouble falls back to NaN. toJson
     * relies on that to leave the key out.
     */
    private double 	budget;
    private String 	paymentPrice;
    private String 	publisherIconUrl;
    private String 	publisherUserId;
    private String 	publisherName;
    private String 	introduction;
    /**
     * Can be null. The parcel form writes null and restores it as null, and toJson omits the key
     * when the list is null or empty.
     */
    private List<ActivityObjectIntroduceImage> imageList;
    /**
     * Stays null on a new instance unless the JSON holds a "battleResult" object that has a
     * "subjectResult" key.
     */
    private MatchResult battleResult;
    /**
     * Travels only through the parcel form, as an int 1 or 0. fromJson and toJson never touch it,
     * so it is false after JSON parsing unless set through the setter.
     */
    private boolean battleFlag;

    public boolean isBattleFlag() {
        return battleFlag;
    }

    public void setBattleFlag(boolean battleFlag) {
        this.battleFlag = battleFlag;
    }

    public Match(){}

    /**
     * Called only by CREATOR. Going through readFromParcel makes the parent read its fields from
     * the stream before this class reads its own.
     */
    private Match(Parcel in){
        readFromParcel(in);
    }

    public MatchResult getBattleResult() {
        return battleResult;
    }

    public void setBattleResult(MatchResult battleResult) {
        this.battleResult = battleResult;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getSubjectType() {
        return subjectType;
    }

    public void setSubjectType(int subjectType) {
        this.subjectType = subjectType;
    }

    public String getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public String getSubjectIconUrl() {
        return subjectIconUrl;
    }

    public void setSubjectIconUrl(String subjectIconUrl) {
        this.subjectIconUrl = subjectIconUrl;
    }

    public String getSubjectSmallIconUrl() {
        return subjectSmallIconUrl;
    }

    public void setSubjectSmallIconUrl(String subjectSmallIconUrl) {
        this.subjectSmallIconUrl = subjectSmallIconUrl;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getObjectIconUrl() {
        return objectIconUrl;
    }

    public void setObjectIconUrl(String objectIconUrl) {
        this.objectIconUrl = objectIconUrl;
    }

    public String getObjectSmallIconUrl() {
        return objectSmallIconUrl;
    }

    public void setObjectSmallIconUrl(String objectSmallIconUrl) {
        this.objectSmallIconUrl = objectSmallIconUrl;
    }

    public String getObjectUserId() {
        return objectUserId;
    }

    public void setObjectUserId(String objectUserId) {
        this.objectUserId = objectUserId;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public int getOnLineOrTheLine() {
        return onLineOrTheLine;
    }

    public void setOnLineOrTheLine(int onLineOrTheLine) {
        this.onLineOrTheLine = onLineOrTheLine;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public double getBudget() {
        return budget;
    }

    public void setBudget(double budget) {
        this.budget = budget;
    }

    public String getPaymentPrice() {
        return paymentPrice;
    }

    public void setPaymentPrice(String paymentPrice) {
        this.paymentPrice = paymentPrice;
    }

    public String getPublisherIconUrl() {
        return publisherIconUrl;
    }

    public void setPublisherIconUrl(String publisherIconUrl) {
        this.publisherIconUrl = publisherIconUrl;
    }

    public String getPublisherUserId() {
        return publisherUserId;
    }

    public void setPublisherUserId(String publisherUserId) {
        this.publisherUserId = publisherUserId;
    }

    public String getPublisherName() {
        return publisherName;
    }

    public void setPublisherName(String publisherName) {
        this.publisherName = publisherName;
    }

    public String getIntroduction() {
        return introduction;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public List<ActivityObjectIntroduceImage> getImageList() {
        return imageList;
    }

    public void setImageList(List<ActivityObjectIntroduceImage> imageList) {
        this.imageList = imageList;
    }

    @Override
    protected void readFromParcel(Parcel in) {
        // Reads fields in exactly the order writeToParcel writes them, after the parent's part of
        // the stream. A field added to one method must be added at the same position in the other,
        // or every later value is read from the wrong offset.
        super.readFromParcel(in);
        typeName = in.readString();
        type = in.readInt();
        status = in.readInt();
        subjectType = in.readInt();
        subjectId = in.readString();
        subjectName = in.readString();
        subjectIconUrl = in.readString();
        subjectSmallIconUrl = in.readString();
        objectId = in.readString();
        objectName = in.readString();
        objectIconUrl = in.readString();
        objectSmallIconUrl = in.readString();
        objectUserId = in.readString();
        onLineOrTheLine = in.readInt();
        area = in.readString();
        budget = in.readDouble();
        paymentPrice = in.readString();
        publisherIconUrl = in.readString();
        publisherUserId = in.readString();
        publisherName = in.readString();
        introduction = in.readString();
        // Returns null when writeTypedList was given a null list, so imageList keeps its
        // null-or-list state across the parcel.
        imageList = in.createTypedArrayList(ActivityObjectIntroduceImage.CREATOR);
        // The MatchResult class loader lets the parcel resolve the class name that writeParcelable
        // stored. A null battleResult comes back as null.
        battleResult = in.readParcelable(MatchResult.class.getClassLoader());
        battleFlag = in.readInt() == 1;
    }

    @Override
    public void fromJson(JSONObject jsonObject) throws JSONException {
        // Parent keys are read first, then this class's keys. Absent string keys become null
        // because of the null fallback, and absent int keys become 0.
        super.fromJson(jsonObject);
        typeName = jsonObject.optString("typeName",null);
        type = jsonObject.optInt("type");
        status = jsonObject.optInt("status");
        // fall back to the "subject" key when "subjectType" is absent
        if(jsonObject.has("subjectType")){
            subjectType = jsonObject.optInt("subjectType");
        }else{
            subjectType = jsonObject.optInt("subject");
        }
        subjectId = jsonObject.optString("subjectId",null);
        subjectName = jsonObject.optString("subjectName",null);
        subjectIconUrl = jsonObject.optString("subjectIconUrl",null);
        subjectSmallIconUrl = jsonObject.optString("subjectSmallIconUrl",null);
        objectId = jsonObject.optString("objectId",null);
        objectName = jsonObject.optString("objectName",null);
        objectIconUrl = jsonObject.optString("objectIconUrl",null);
        objectSmallIconUrl = jsonObject.optString("objectSmallIconUrl",null);
        objectUserId = jsonObject.optString("objectUserId",null);
        onLineOrTheLine = jsonObject.optInt("onLineOrTheLine");
        area = jsonObject.optString("area",null);
        budget = jsonObject.optDouble("budget");
        paymentPrice = jsonObject.optString("paymentPrice",null);
        publisherIconUrl = jsonObject.optString("publisherIconUrl",null);
        // Prefers "publisherUserId" and falls back to "userId", so either key fills the same
        // field. toJson writes only "publisherUserId".
        if (jsonObject.has("publisherUserId")) {
            publisherUserId = jsonObject.optString("publisherUserId",null);
        } else {
            publisherUserId = jsonObject.optString("userId",null);
        }
        publisherName = jsonObject.optString("publisherName",null);
        introduction = jsonObject.optString("introduction",null);
        // optJSONArray yields null when "imageList" is absent or is not an array, and parseList
        // then decides the result for that case.
        imageList = JsonUtils.parseList(jsonObject.optJSONArray("imageList"),ActivityObjectIntroduceImage.class);
        // battleResult is replaced only when a nested object with "subjectResult" is present.
        // Otherwise the field keeps whatever value it already had: null on instances made by
        // JSON_PARSER, or an earlier result if fromJson runs again on the same Match.
        if (jsonObject.has("battleResult")) {
            JSONObject battleResult = jsonObject.optJSONObject("battleResult");
            if (battleResult != null && battleResult.has("subjectResult"))
                this.battleResult = (MatchResult) MatchResult.JSON_PARSER.parseObject(battleResult);
        }
    }

    @Override
    public void toJson(JSONObject jsonObject) throws JSONException {
        // Parent keys are written first, then each field under the key fromJson reads it from.
        // org.json's put drops a key whose value is null, so null strings come back as null after
        // parsing.
        super.toJson(jsonObject);
        jsonObject.put("typeName",typeName);
        jsonObject.put("type",type);
        jsonObject.put("status",status);
        jsonObject.put("subjectType",subjectType);
        jsonObject.put("subjectId",subjectId);
        jsonObject.put("subjectName",subjectName);
        jsonObject.put("subjectIconUrl",subjectIconUrl);
        jsonObject.put("subjectSmallIconUrl",subjectSmallIconUrl);
        jsonObject.put("objectId",objectId);
        jsonObject.put("objectName",objectName);
        jsonObject.put("objectIconUrl",objectIconUrl);
        jsonObject.put("objectSmallIconUrl",objectSmallIconUrl);
        jsonObject.put("objectUserId",objectUserId);
        jsonObject.put("onLineOrTheLine",onLineOrTheLine);
        jsonObject.put("area",area);
        // A missing budget (NaN) is left out; fromJson then reads it back as NaN.
        if (!Double.isNaN(budget)) {
            jsonObject.put("budget",budget);
        }
        jsonObject.put("paymentPrice",paymentPrice);
        jsonObject.put("publisherIconUrl",publisherIconUrl);
        jsonObject.put("publisherUserId",publisherUserId);
        jsonObject.put("publisherName",publisherName);
        jsonObject.put("introduction",introduction);
        // An empty or null list leaves the key out entirely. Reading the result back then gives
        // whatever JsonUtils.parseList returns for a null array.
        if (imageList != null && !imageList.isEmpty())
            jsonObject.put("imageList", JsonUtils.toJsonArray(imageList));
        // MatchResult.toJson always writes "subjectResult", so the nested object written here
        // passes the check fromJson applies when reading it back.
        if (battleResult != null) {
            JSONObject jsonObject1 = new JSONObject();
            battleResult.toJson(jsonObject1);
            jsonObject.put("battleResult", jsonObject1);
        }
    }

    /**
     * Serves callers that parse through ObjectParser. parseObject forwards to parse, which returns
     * a newly built Match each time.
     */
    public static ObjectParser JSON_PARSER = new ObjectParser(){

        @Override
        public Object parseObject(JSONObject jsonObject) throws JSONException {
            return parse(jsonObject);
        }

        public JsonModel parse(JSONObject jsonObject) throws JSONException {
            return parseFromJson(jsonObject);
        }

    };

    /**
     * Keeps construction and filling together, so every JSON-built Match has gone through
     * fromJson, including its parent fields.
     */
    private static Match parseFromJson(JSONObject jsonObject) throws JSONException {
        Match match = new Match();
        match.fromJson(jsonObject);
        return match;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the parent's fields first, then this class's fields in the same order
        // readFromParcel reads them. The boolean goes as an int, and the image list goes as a
        // typed list that may be null.
        super.writeToParcel(dest,flags);
        dest.writeString(typeName);
        dest.writeInt(type);
        dest.writeInt(status);
        dest.writeInt(subjectType);
        dest.writeString(subjectId);
        dest.writeString(subjectName);
        dest.writeString(subjectIconUrl);
        dest.writeString(subjectSmallIconUrl);
        dest.writeString(objectId);
        dest.writeString(objectName);
        dest.writeString(objectIconUrl);
        dest.writeString(objectSmallIconUrl);
        dest.writeString(objectUserId);
        dest.writeInt(onLineOrTheLine);
        dest.writeString(area);
        dest.writeDouble(budget);
        dest.writeString(paymentPrice);
        dest.writeString(publisherIconUrl);
        dest.writeString(publisherUserId);
        dest.writeString(publisherName);
        dest.writeString(introduction);
        dest.writeTypedList(imageList);
        // writeParcelable stores the class name before the data, and readParcelable needs that
        // name together with the class loader. A null value is allowed.
        dest.writeParcelable(battleResult,flags);
        dest.writeInt(battleFlag ? 1 : 0);
    }

    /**
     * Rebuilds a Match through the private constructor. A parcel written by writeToParcel must be
     * read back with this CREATOR so the field order lines up.
     */
    public static final Creator<Match> CREATOR = new Creator<Match>() {
        @Override
        public Match createFromParcel(Parcel source) {
            return new Match(source);
        }

        @Override
        public Match[] newArray(int size) {
            return new Match[size];
        }
    };

    @Override
    public String toString() {
        // Lists this class's scalar fields and the image list only. battleResult, battleFlag and
        // the parent's fields do not appear.
        return "Match{" +
                ", typeName='" + typeName + '\'' +
                ", type='" + type + '\'' +
                ", status='" + status + '\'' +
                ", subjectType='" + subjectType + '\'' +
                ", subjectId='" + subjectId + '\'' +
                ", subjectName='" + subjectName + '\'' +
                ", subjectIconUrl='" + subjectIconUrl + '\'' +
                ", subjectSmallIconUrl='" + subjectSmallIconUrl + '\'' +
                ", objectId='" + objectId + '\'' +
                ", objectName='" + objectName + '\'' +
                ", objectIconUrl='" + objectIconUrl + '\'' +
                ", objectSmallIconUrl='" + objectSmallIconUrl + '\'' +
                ", objectUserId='" + objectUserId + '\'' +
                ", onLineOrTheLine='" + onLineOrTheLine + '\'' +
                ", area='" + area + '\'' +
                ", budget='" + budget + '\'' +
                ", paymentPrice='" + paymentPrice + '\'' +
                ", publisherIconUrl='" + publisherIconUrl + '\'' +
                ", publisherUserId='" + publisherUserId + '\'' +
                ", publisherName='" + publisherName + '\'' +
                ", introduction='" + introduction + '\'' +
                ", introductionImgList=" + imageList +
                '}';
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Builds a new Match through setters instead of Object.clone, copying parent values such
        // as activity id, theme, address, times and coordinates through their getters. The image
        // list and the MatchResult are shared by reference, so changing either through one
        // instance shows in the other.
        Match clone = new Match();
        clone.setActivityId(getActivityId());
        clone.setTheme(getTheme());
        clone.setTypeName(typeName);
        clone.setType(type);
        clone.setStatus(status);
        clone.setSubjectType(subjectType);
        clone.setSubjectId(subjectId);
        clone.setSubjectName(subjectName);
        clone.setSubjectIconUrl(subjectIconUrl);
        clone.setSubjectSmallIconUrl(subjectSmallIconUrl);
        clone.setObjectId(objectId);
        clone.setObjectName(objectName);
        clone.setObjectIconUrl(objectIconUrl);
        clone.setObjectSmallIconUrl(objectSmallIconUrl);
        clone.setObjectUserId(objectUserId);
        clone.setOnLineOrTheLine(onLineOrTheLine);
        clone.setArea(area);
        clone.setAddress(getAddress());
        clone.setBudget(budget);
        clone.setPaymentPrice(paymentPrice);
        clone.setPublisherIconUrl(publisherIconUrl);
        clone.setPublisherUserId(publisherUserId);
        clone.setPublisherName(publisherName);
        clone.setIntroduction(introduction);
        clone.setImageList(imageList);
        clone.setStartingTime(getStartingTime());
        clone.setEndTime(getEndTime());
        clone.setCloseTime(getCloseTime());
        clone.setLongitude(getLongitude());
        clone.setLatitude(getLatitude());
        clone.setBattleResult(battleResult);
        return clone;
    }

    /**
     * Values for onLineOrTheLine. AT_LINE is the default given to a newly constructed Match.
     */
    public static final int    ON_LINE = 0;
    public static final int    AT_LINE = 1;

    /**
     * Values from 1 to 6 that status can be compared against. 0, which fromJson gives for a
     * missing key, has no constant.
     */
    public static final int    STATUS_WAITING = 1;

    public static final int    STATUS_ACCEPTED = 2;

    public static final int    STATUS_REFUSED = 3;

    public static final int    STATUS_PLAYING = 4;
    public static final int    STATUS_FINISHED = 5;
    public static final int    STATUS_CANCELED = 6;
}
