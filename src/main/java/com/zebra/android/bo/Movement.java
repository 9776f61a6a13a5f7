/*
 * Holds one activity record on top of ActivityObject's fields and converts it between three forms:
 * JSON objects read by fromJson (reached through JSON_CREATOR and createFromJson), JSON written by
 * toJson, and Android Parcels through writeToParcel and the CREATOR-driven private constructor
 * that calls readFromParcel. Each of these methods first hands off to the superclass, so the
 * superclass's part of the stream or object always comes before this class's fields. Field
 * defaults set here last only for objects built with new Movement() and filled by setters, because
 * fromJson overwrites nearly every field with 0, false or null when a key is missing. Equality and
 * hashing depend only on the superclass activity id.
 */
package com.zebra.android.bo;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.zebra.paoyou.R;

import app.http.JsonModel;
import app.http.ObjectParser;

import app.util.JsonUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** 活动*/
public class Movement extends ActivityObject implements JsonModel {

    /**
     * readFromParcel decodes expired, isBindCircle and isLocked by comparing the stored int with
     * FLAG_1, while writeToParcel writes a literal 1 or 0, so FLAG_1 has to stay 1 for those
     * fields to read back as true.
     */
    public static final class BooleanFlag {
        public static final int FLAG_0 = 0;
        public static final int FLAG_1 = 1;
    }

    /** 活动类型*/
    public static class ActivityType {
        public static final int TYPE_1 = 1;
        public static final int TYPE_2 = 2;
        public static final int TYPE_3 = 3;
    }

    /** 支付方式*/
    public static class PayMode {
        public static final int PAY_MODE_1 = 1;
        public static final int PAY_MODE_2 = 2;
        public static final int PAY_MODE_3 = 3;
        public static final int PAY_MODE_4 = 4;
    }

    /** 状态*/
    public static class MovementStatus {
        public static final int STATUS_0 = 0;
        public static final int STATUS_1 = 1;
        public static final int STATUS_2 = 2;
        public static final int STATUS_3 = 3;
        public static final int STATUS_4 = 4;
        public static final int STATUS_5 = 5;
        public static final int STATUS_6 = 6;
    }

    /**
     * 是否正版活动
     */
    private boolean isOfficialRelease;
    /**
     * 是否已读
     * 默认已读,0代表未读
     */
    private int isAlreadyRead = 1;
    /**
     * 首页活动缩略图
     */
    private String homeImgUrl;
    /**
     * 活动浏览页面
     */
    private String activityPageView;
    /**
     * 区域
     */
    private String area;
    /**
     * 预算
     */
    private int budget;
    /**
     * 最大预算
     */
    private int maxBudget;
    /**
     * 报名支付金额
     */
    private String paymentPrice;
    /**
     * 发布者小头像
     */
    private String publisherIconUrl;
    /**
     * 发布者id
     */
    private String publisherUserId;
    /**
     * 发布者昵称
     */
    private String publisherName;
    /**
     * 活动名称 / 活动主题
     */
    private String activityName;
    /**
     * 报名人数
     */
    private int signUpNumber;
    /**
     * 活动介绍
     */
    private String introduction;
    /**
     * 是否显示Me数据(大于0为显示)
     */
    private int showMeData;
    /**
     * Carried through the Parcel, the JSON key meData and clone; getMeData returns it without
     * checking showMeData, so callers test isShowingMeData themselves.
     */
    private String meData;
    /**
     * 人数限制
     */
    private int numerCountLimit;
    /**
     * 活动分类Id
     */
    private int activityClassId;
    /**
     * 活动分类名称
     */
    private String activityClassName;
    /**
     * 发布者用户编号
     */
    private String publisherUserNumber;
    /**
     * 是否过期
     */
    private boolean expired;
    /**
     * 活动状态
     */
    private int activityStatus = -1;
    /**
     * 活动详情介绍
     */
    private List<ActivityObjectIntroduceImage> introductionImgList;
    /**
     * 报名用户列表
     */
    private List<MovementSignUpUser> signUpUserList;
    /**
     * 相册id
     */
    private String albumId;
    /**
     * 相册照片列表
     */
    private List<AlbumPhoto> activityPhotoGalleryList;
    /**
     * 线上或线下活动
     */
    private int onlineOrTheLine = 1;
    /**
     * 是否绑定圈
     */
    private boolean isBindCircle;
    /**
     * 圈id
     */
    private String circleId;
    /**
     * 圈名称
     */
    private String circleName;
    /**
     * 圈头像
     */
    private String circleImageUrl;
    /**
     * 圈人数
     */
    private int peopleSum;
    /**
     * 最多人数
     */
    private String maxCount;
    /**
     * 圈描述
     */
    private String description;
    /**
     * 是否锁住
     */
    private boolean isLocked;
    /**
     * 入场码
     */
    private String numberCode;
    /**
     * 入场码使用状态
     */
    private int numberCodeStatus;
    /**
     * 入场码状态
     */
    private int codeStatus;
    /**
     * 是否使用抵用券
     */
    private boolean useVoucher;
    /**
     * 是否有Qi
     */
    private boolean hasQi;
    /**
     * 是否有链接
     */
    private boolean hasLink;
    /**
     * 是否已经满员
     */
    private boolean isFullSignUpNumber;
    /**
     * 是否被收藏
     */
    private boolean collected;
    /**
     * 收藏次数
     */
    private int collectionTimes;
    /**
     * 货币类型
     */
    private int currencyType = 1;
    /**
     * 门票列表
     */
    List<MovementTicket> tickets;
    /**
     * 浏览记录时间
     */
    private long historyLogTime;
    /**
     * Read from the JSON key hasQuestion, where only 1 becomes true, and written back as 1 or 0.
     */
    private boolean hasQuestion;

    /**
     * Set only by readFromParcel or setLocked; fromJson never assigns it, so a parsed object keeps
     * whatever value it already had.
     */
    public boolean isLocked() {
        return isLocked;
    }

    public void setLocked(boolean locked) {
        this.isLocked = locked;
    }

    /**
     * Used by createFromJson and clone. The field initializers give isAlreadyRead 1,
     * activityStatus -1, onlineOrTheLine 1 and currencyType 1 until something overwrites them.
     */
    public Movement() {
    }

    /**
     * Only CREATOR calls this. Field initializers run before this body, and readFromParcel then
     * replaces every field, so it must read in exactly the order writeToParcel wrote.
     */
    private Movement(Parcel source) {
        readFromParcel(source);
    }

    public String getCircleId() {
        return circleId;
    }

    public void setCircleId(String circleId) {
        this.circleId = circleId;
    }

    public String getCircleName() {
        return circleName;
    }

    public void setCircleName(String circleName) {
        this.circleName = circleName;
    }

    public String getCircleImageUrl() {
        return circleImageUrl;
    }

    public void setCircleImageUrl(String circleImageUrl) {
        this.circleImageUrl = circleImageUrl;
    }

    public int getPeopleSum() {
        return peopleSum;
    }

    public void setPeopleSum(int peopleSum) {
        this.peopleSum = peopleSum;
    }

    public String getMaxCount() {
        return maxCount;
    }

    public void setMaxCount(String maxCount) {
        this.maxCount = maxCount;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isBindCircle() {
        return isBindCircle;
    }

    public void setBindCircle(boolean bindCircle) {
        isBindCircle = bindCircle;
    }

    public List<AlbumPhoto> getActivityPhotoGalleryList() {
        return activityPhotoGalleryList;
    }

    public void setActivityPhotoGalleryList(List<AlbumPhoto> activityPhotoGalleryList) {
        this.activityPhotoGalleryList = activityPhotoGalleryList;
    }

    /**
     * The raw price string; hasPayment does the numeric test.
     */
    public String getPaymentPrice() {
        return paymentPrice;
    }

    /**
     * Any int is accepted, but getStatusText treats only 0 as unread, so every other value acts as
     * read.
     */
    public void setAlreadyRead(int mark) {
        isAlreadyRead = mark;
    }

    public String getPublisherUserNumber() {
        return publisherUserNumber;
    }

    public void setPublisherUserNumber(String publisherUserNumber) {
        this.publisherUserNumber = publisherUserNumber;
    }

    /**
     * The raw stored int; isShowingMeData turns it into a boolean with a > 0 test.
     */
    public int getShowMeData() {
        return showMeData;
    }

    public String getPublisherUserId() {
        return publisherUserId;
    }

    public void setPublisherUserId(String publisherUserId) {
        this.publisherUserId = publisherUserId;
    }

    public int getActivityClassId() {
        return activityClassId;
    }

    public void setActivityClassId(int activityClassId) {
        this.activityClassId = activityClassId;
    }

    public String getActivityClassName() {
        return activityClassName;
    }

    public void setActivityClassName(String activityClassName) {
        this.activityClassName = activityClassName;
    }

    public String getHomeImgUrl() {
        return homeImgUrl;
    }

    public void setHomeImgUrl(String homeImgUrl) {
        this.homeImgUrl = homeImgUrl;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public int getBudget() {
        return budget;
    }

    public void setBudget(int budget) {
        this.budget = budget;
    }

    public int getMaxBudget() {
        return maxBudget;
    }

    public void setMaxBudget(int maxBudget) {
        this.maxBudget = maxBudget;
    }

    public String getPublisherIconUrl() {
        return publisherIconUrl;
    }

    public void setPublisherIconUrl(String publisherIconUrl) {
        this.publisherIconUrl = publisherIconUrl;
    }

    public String getPublisherName() {
        return publisherName;
    }

    public void setPublisherName(String publisherName) {
        this.publisherName = publisherName;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public String getActivityPageView() {
        return activityPageView;
    }

    public void setActivityPageView(String activityPageView) {
        this.activityPageView = activityPageView;
    }

    public int getSignUpNumber() {
        return signUpNumber;
    }

    public void setSignUpNumber(int signUpNumber) {
        this.signUpNumber = signUpNumber;
    }

    public String getIntroduction() {
        return introduction;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    /**
     * Stays -1 only until it is set; fromJson stores 0 when the activityStatus key is missing.
     */
    public int getActivityStatus() {
        return activityStatus;
    }

    public void setActivityStatus(int activityStatus) {
        this.activityStatus = activityStatus;
    }

    /**
     * Starts at 1 for new objects, but becomes 0 after fromJson when the key is missing.
     */
    public int getOnlineOrTheLine() {
        return onlineOrTheLine;
    }

    public void setOnlineOrTheLine(int onlineOrTheLine) {
        this.onlineOrTheLine = onlineOrTheLine;
    }

    public boolean hasQi() {
        return hasQi;
    }

    public void setHasQi(boolean hasQi) {
        this.hasQi = hasQi;
    }

    public boolean hasLink() {
        return hasLink;
    }

    public void setHasLink(boolean hasLink) {
        this.hasLink = hasLink;
    }

    /**
     * Comes only from the JSON flag or the Parcel; it is not worked out from signUpNumber and
     * numerCountLimit.
     */
    public boolean isFullSignUpNumber() {
        return isFullSignUpNumber;
    }

    public boolean isCollected() {
        return collected;
    }

    public void setCollected(boolean collected) {
        this.collected = collected;
    }

    public int getCollectionTimes() {
        return collectionTimes;
    }

    public void setCollectionTimes(int collectionTimes) {
        this.collectionTimes = collectionTimes;
    }

    /**
     * Starts at 1 for new objects, but becomes 0 after fromJson when currencyType is missing.
     */
    public int getCurrencyType() {
        return currencyType;
    }

    public void setCurrencyType(int currencyType) {
        this.currencyType = currencyType;
    }

    public long getHistoryLogTime() {
        return historyLogTime;
    }

    public void setHistoryLogTime(long historyLogTime) {
        this.historyLogTime = historyLogTime;
    }

    public boolean isOfficialRelease() {
        return isOfficialRelease;
    }

    public void setOfficialRelease(boolean officialRelease) {
        isOfficialRelease = officialRelease;
    }

    /** 活动状态文字 */
    public String getStatusText(Context context) {
        // Builds at most one message; when no branch matches, the result is the empty string,
        // never null.
        StringBuffer stringBuffer = new StringBuffer("");
        // Statuses 2 and 4 produce text only while unread (isAlreadyRead == 0); status 3 produces
        // text whatever the read mark is. Example: activityStatus 4 with isAlreadyRead 1 skips
        // every branch and returns "".
        if (activityStatus == 2 && isAlreadyRead == 0) {
            stringBuffer.append(context.getString(R.string.i_activity_status_2));
        } else if (activityStatus == 3) {
            stringBuffer.append(context.getString(R.string.i_activity_status_3));
        } else if (activityStatus == 4 && isAlreadyRead == 0) {
            stringBuffer.append(context.getString(R.string.i_is_variety_1));
        }
        return stringBuffer.toString();
    }

    /** 是否显示Me数据 */
    public boolean isShowingMeData() {
        // Any positive value counts, so a 2 stored through the deprecated int setter also shows; 0
        // and negative values hide.
        return showMeData > 0;
    }

    @Deprecated
    public void setShowMeData(int showMeData) {
        this.showMeData = showMeData;
    }

    public void setShowMeData(boolean flag) {
        // Normalises to 1 or 0, which toJson then sends as isShowMeData.
        showMeData = flag ? 1 : 0;
    }

    public String getMeData() {
        return meData;
    }

    public void setMeData(String meData) {
        this.meData = meData;
    }

    public int getNumerCountLimit() {
        return numerCountLimit;
    }

    public void setNumerCountLimit(int numerCountLimit) {
        this.numerCountLimit = numerCountLimit;
    }

    public List<ActivityObjectIntroduceImage> getIntroductionImgList() {
        return introductionImgList;
    }

    public void setIntroductionImgList(List<ActivityObjectIntroduceImage> introductionImgList) {
        this.introductionImgList = introductionImgList;
    }

    public List<MovementSignUpUser> getSignUpUserList() {
        return signUpUserList;
    }

    public void setSignUpUserList(List<MovementSignUpUser> signUpUserList) {
        this.signUpUserList = signUpUserList;
    }

    public String getAlbumId() {
        return albumId;
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    public String getNumberCode() {
        return numberCode;
    }

    /** 获得入场码状态 */
    public int getCodeStatus() {
        // Set only by readFromParcel. fromJson maps the JSON key codeStatus onto numberCodeStatus,
        // not onto this field.
        return codeStatus;
    }

    public int getNumberCodeStatus() {
        return numberCodeStatus;
    }

    public boolean isUseVoucher() {
        return useVoucher;
    }

    /** 获得票信息 */
    public List<MovementTicket> getTickets() {
        // null means the JSON had no ticketList key or the Parcel carried a null list, which is
        // different from an empty list.
        return tickets;
    }

    public void setTickets(List<MovementTicket> tickets) {
        this.tickets = tickets;
    }

    @Override
    public boolean equals(Object obj) {
        // The same instance is always equal to itself, and this is the only way two Movements with
        // a null activity id compare equal.
        if (obj == this) {
            return true;
        }
        if (obj instanceof Movement) {
            Movement objMovement = (Movement) obj;
            // Only the activity id is compared, so two copies of one activity with different
            // sign-up counts or statuses are equal.
            return getActivityId() != null && getActivityId().equals(objMovement.getActivityId());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Agrees with equals: equal non-null ids give equal hashes. With a null id it uses the
        // superclass hash, since equals then accepts only the same instance.
        return getActivityId() == null ? super.hashCode() : getActivityId().hashCode();
    }

    public boolean isExpired() {
        return expired;
    }

    public boolean hasPayment() {
        // A null or empty price counts as free; otherwise the string is parsed as a float and
        // compared with 0. Example: "0.00" parses to 0.0 and gives false, "15" gives true. A
        // non-numeric string makes Float.parseFloat throw NumberFormatException.
        return !TextUtils.isEmpty(paymentPrice) && Float.compare(Float.parseFloat(paymentPrice), 0) != 0;
    }

    public boolean hasQuestion() {
        return hasQuestion;
    }

    /**
     * 这个clone没有拷贝完
     */
    @Override
    public Object clone() {
        // Builds a new instance through setters. List fields such as introductionImgList,
        // activityPhotoGalleryList and tickets are assigned by reference, so the copy and the
        // original share those list objects.
        Movement movement = new Movement();
        movement.setActivityId(getActivityId());
        movement.setTheme(getTheme());
        movement.setHomeImgUrl(homeImgUrl);
        movement.setArea(area);
        movement.setAddress(getAddress());
        movement.setBudget(budget);
        movement.setMaxBudget(maxBudget);
        movement.setPostStatus(getPostStatus());
        movement.setCloseTime(getCloseTime());
        movement.setEndTime(getEndTime());
        movement.setIntroduction(introduction);
        movement.setIntroductionImgList(introductionImgList);
        movement.setExpired(expired);
        movement.setLatitude(getLatitude());
        movement.setLongitude(getLongitude());
        movement.setMeData(meData);
        movement.setActivityClassId(activityClassId);
        movement.setActivityClassName(activityClassName);
        movement.setNumerCountLimit(numerCountLimit);
        // Calls the deprecated int overload so the raw value, for example 2, is kept instead of
        // being normalised to 1.
        movement.setShowMeData(showMeData);
        movement.setStartingTime(getStartingTime());
        movement.setPublisherUserId(publisherUserId);
        movement.setPublisherUserNumber(publisherUserNumber);
        movement.setActivityPhotoGalleryList(activityPhotoGalleryList);
        movement.setAlreadyRead(isAlreadyRead);
        movement.setOnlineOrTheLine(onlineOrTheLine);
        movement.setAlbumId(albumId);
        movement.setCircleId(circleId);
        movement.setCircleName(circleName);
        movement.setBindCircle(isBindCircle);
        movement.setTickets(tickets);
        movement.setHistoryLogTime(historyLogTime);
        return movement;
    }

    @Override
    public String toString() {
        // Covers only this class's own fields; superclass values such as the activity id are not
        // included.
        return "Movement{" + ", homeImgUrl='" + homeImgUrl + '\''
                + ", activityPageView='" + activityPageView + '\''
                + ", area='" + area + '\''
                + ", budget='" + budget + '\''
                + ", maxBudget='" + maxBudget + '\''
                + ", paymentPrice='" + paymentPrice + '\''
                + ", publisherIconUrl='" + publisherIconUrl + '\''
                + ", publisherUserId='" + publisherUserId + '\''
                + ", publisherName='" + publisherName + '\''
                + ", name='" + activityName + '\''
                + ", publisherUserNumber='" + publisherUserNumber + '\''
                + ", signUpNumber=" + signUpNumber
                + ", introduction='" + introduction + '\''
                + ", isShowMeData=" + showMeData
                + ", meData='" + meData + '\''
                + ", numerCountLimit=" + numerCountLimit
                + ", activityClassId=" + activityClassId
                + ", activityClassName='" + activityClassName + '\''
                + ", expired=" + expired
                + ", activityStatus=" + activityStatus
                + ", introductionImgList=" + introductionImgList
                + ", signUpUserList=" + signUpUserList
                + ", activityPhotoGalleryList=" + activityPhotoGalleryList
                + ", onlineOrTheLine=" + onlineOrTheLine
                + ", isAlreadyRead=" + isAlreadyRead
                + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    protected void readFromParcel(Parcel source) {
        // Superclass fields come first in the stream, matching the super call in writeToParcel.
        // The reads below must keep the exact type and order of the writes, or every later field
        // is read from the wrong position.
        super.readFromParcel(source);
        homeImgUrl = source.readString();
        area = source.readString();
        budget = source.readInt();
        maxBudget = source.readInt();
        paymentPrice = source.readString();
        publisherIconUrl = source.readString();
        publisherUserId = source.readString();
        publisherName = source.readString();
        activityName = source.readString();
        activityPageView = source.readString();
        albumId = source.readString();
        publisherUserNumber = source.readString();
        signUpNumber = source.readInt();
        introduction = source.readString();
        showMeData = source.readInt();
        meData = source.readString();
        numerCountLimit = source.readInt();
        activityClassId = source.readInt();
        activityClassName = source.readString();
        // Booleans are stored as ints, and only 1 reads back as true.
        expired = source.readInt() == BooleanFlag.FLAG_1;
        activityStatus = source.readInt();
        // A null list written by writeTypedList comes back as null here, not as an empty list.
        introductionImgList = source.createTypedArrayList(ActivityObjectIntroduceImage.CREATOR);
        signUpUserList = source.createTypedArrayList(MovementSignUpUser.CREATOR);
        activityPhotoGalleryList = source.createTypedArrayList(AlbumPhoto.CREATOR);
        onlineOrTheLine = source.readInt();
        isAlreadyRead = source.readInt();
        circleId = source.readString();
        circleName = source.readString();
        circleImageUrl = source.readString();
        peopleSum = source.readInt();
        maxCount = source.readString();
        description = source.readString();
        isBindCircle = source.readInt() == BooleanFlag.FLAG_1;
        isLocked = source.readInt() == BooleanFlag.FLAG_1;
        numberCode = source.readString();
        numberCodeStatus = source.readInt();
        codeStatus = source.readInt();
        useVoucher = source.readInt() == 1;
        hasQi = source.readInt() == 1;
        hasLink = source.readInt() == 1;
        isFullSignUpNumber = source.readInt() == 1;
        collected = source.readInt() == 1;
        collectionTimes = source.readInt();
        currencyType = source.readInt();
        historyLogTime = source.readLong();
        isOfficialRelease = source.readInt() == 1;
        tickets = source.createTypedArrayList(MovementTicket.CREATOR);
        hasQuestion = source.readInt() == 1;
        // refundState, hostHidden, sortTime and notificationInfo are last in both this method and
        // writeToParcel. A new field must be added at the same position in both.
        refundState = source.readInt();
        hostHidden = source.readInt() == 1;
        sortTime = source.readLong();
        notificationInfo = source.readString();

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must mirror readFromParcel field for field. A write added here without the matching read
        // shifts every field after it.
        super.writeToParcel(dest, flags);
        dest.writeString(homeImgUrl);
        dest.writeString(area);
        dest.writeInt(budget);
        dest.writeInt(maxBudget);
        dest.writeString(paymentPrice);
        dest.writeString(publisherIconUrl);
        dest.writeString(publisherUserId);
        dest.writeString(publisherName);
        dest.writeString(activityName);
        dest.writeString(activityPageView);
        dest.writeString(albumId);
        dest.writeString(publisherUserNumber);
        dest.writeInt(signUpNumber);
        dest.writeString(introduction);
        dest.writeInt(showMeData);
        dest.writeString(meData);
        dest.writeInt(numerCountLimit);
        dest.writeInt(activityClassId);
        dest.writeString(activityClassName);
        // Booleans are written as 1 or 0, and readFromParcel compares them against 1 or
        // BooleanFlag.FLAG_1.
        dest.writeInt(expired ? 1 : 0);
        dest.writeInt(activityStatus);
        dest.writeTypedList(introductionImgList);
        dest.writeTypedList(signUpUserList);
        dest.writeTypedList(activityPhotoGalleryList);
        dest.writeInt(onlineOrTheLine);
        dest.writeInt(isAlreadyRead);
        dest.writeString(circleId);
        dest.writeString(circleName);
        dest.writeString(circleImageUrl);
        dest.writeInt(peopleSum);
        dest.writeString(maxCount);
        dest.writeString(description);
        dest.writeInt(isBindCircle ? 1 : 0);
        dest.writeInt(isLocked ? 1 : 0);
        dest.writeString(numberCode);
        dest.writeInt(numberCodeStatus);
        dest.writeInt(codeStatus);
        dest.writeInt(useVoucher ? 1 : 0);
        dest.writeInt(hasQi ? 1 : 0);
        dest.writeInt(hasLink ? 1 : 0);
        dest.writeInt(isFullSignUpNumber ? 1 : 0);
        dest.writeInt(collected ? 1 : 0);
        dest.writeInt(collectionTimes);
        dest.writeInt(currencyType);
        dest.writeLong(historyLogTime);
        dest.writeInt(isOfficialRelease ? 1 : 0);
        dest.writeTypedList(tickets);
        dest.writeInt(hasQuestion ? 1 : 0);
        dest.writeInt(refundState);
        dest.writeInt(hostHidden ? 1 : 0);
        dest.writeLong(sortTime);
        dest.writeString(notificationInfo);
    }

    @Override
    public void fromJson(JSONObject json) throws JSONException {
        // Superclass keys are parsed first. Then every field of this class except isLocked and
        // codeStatus is assigned, so reusing an object for new JSON leaves only those two from
        // earlier data.
        super.fromJson(json);
        // The null fallback keeps a missing string key as null rather than turning it into an
        // empty string.
        homeImgUrl = json.optString("homeImgUrl", null);
        area = json.optString("area", null);
        budget = json.optInt("budget", 0);
        maxBudget = json.optInt("maxBudget", 0);
        paymentPrice = json.optString("paymentPrice", null);
        publisherIconUrl = json.optString("publisherIconUrl", null);
        publisherUserId = json.optString("publisherUserId", null);
        publisherName = json.optString("publisherName", null);
        // The JSON key is name, not activityName; toJson writes the same key.
        activityName = json.optString("name", null);
        activityPageView = json.optString("activityPageView", null);
        albumId = json.optString("albumId", null);
        publisherUserNumber = json.optString("publisherUserNumber", null);
        // Two spellings are accepted, and signupNumber wins when both are present. toJson writes
        // signUpNumber, so a round trip goes through the else branch.
        if (json.has("signupNumber")) {
            signUpNumber = json.optInt("signupNumber");
        } else {
            signUpNumber = json.optInt("signUpNumber");
        }

        introduction = json.optString("introduction", null);
        showMeData = json.optInt("isShowMeData");
        meData = json.optString("meData", null);
        numerCountLimit = json.optInt("numerCountLimit");
        activityClassId = json.optInt("activityClassId");
        // activityClassName is preferred, with className as the fallback.
        if (json.has("activityClassName")) {
            activityClassName = json.getString("activityClassName");
        } else {
            activityClassName = json.optString("className", null);
        }
        // Flags arrive as ints, and only exactly 1 becomes true, so 2 or a missing key both give
        // false.
        expired = json.optInt("isExpired") == 1;
        activityStatus = json.optInt("activityStatus");
        circleId = json.optString("circleId", null);
        circleName = json.optString("circleName", null);
        circleImageUrl = json.optString("circleImageUrl", null);
        // The keys peoplesum and maxcount are lower-case here and in toJson.
        peopleSum = json.optInt("peoplesum");
        maxCount = json.optString("maxcount", null);
        description = json.optString("description", null);
        isBindCircle = json.optInt("isBindCircle") == 1;
        introductionImgList = JsonUtils.parseList(json.optJSONArray("introductionImgList"), ActivityObjectIntroduceImage.class);
        signUpUserList = JsonUtils.parseList(json.optJSONArray("signUpUserList"), MovementSignUpUser.class);
        activityPhotoGalleryList = JsonUtils.parseList(json.optJSONArray("activityPhotoGalleryList"), AlbumPhoto.class);
        // optInt returns 0 for a missing key, so onlineOrTheLine, isAlreadyRead and currencyType
        // fall to 0 instead of their field default of 1. A missing isAlreadyRead therefore marks
        // the activity unread for getStatusText.
        onlineOrTheLine = json.optInt("onlineOrTheLine");
        isAlreadyRead = json.optInt("isAlreadyRead");
        useVoucher = json.optInt("useVoucher") == 1;
        hasQi = json.optInt("hasQi") == 1;
        hasLink = json.optInt("hasLink") == 1;
        isFullSignUpNumber = json.optInt("isFullSignUpNumber") == 1;
        numberCode = json.optString("numberCode", null);
        // numberCodeStatus is read from its own key, with codeStatus as the fallback.
        if (json.has("numberCodeStatus")) {
            numberCodeStatus = json.optInt("numberCodeStatus");
        } else {
            numberCodeStatus = json.optInt("codeStatus");
        }
        // The key is spelled isOfficialrelease, with a lower-case r, in both directions.
        isOfficialRelease = json.optInt("isOfficialrelease") == 1;
        collected = json.optInt("isCollected") == 1;
        collectionTimes = json.optInt("collectionTimes");
        currencyType = json.optInt("currencyType");
        // The key starts with a capital H. toJson writes it only for a positive time, so a missing
        // key reads back as 0.
        historyLogTime = json.optLong("HistoryLogTime");
        // A missing ticketList leaves tickets null, so "no ticket data" stays separate from an
        // empty list.
        if (json.has("ticketList")) {
            tickets = JsonUtils.parseList(json.optJSONArray("ticketList"), MovementTicket.class);
        } else {
            tickets = null;
        }
        hasQuestion = json.optInt("hasQuestion") == 1;
        refundState = json.optInt("refundState");
        // The JSON key isHideHost fills hostHidden.
        hostHidden = json.optInt("isHideHost") == 1;
        sortTime = json.optLong("sortTime");
        notificationInfo = json.optString("notificationInfo", null);
    }


    @Override
    public void toJson(JSONObject json) throws JSONException {
        // Superclass keys go in first; the keys below use the same names and 1/0 flag encoding
        // that fromJson reads.
        super.toJson(json);
        json.put("homeImgUrl", homeImgUrl);
        json.put("area", area);
        json.put("budget", budget);
        json.put("maxBudget", maxBudget);
        json.put("paymentPrice", paymentPrice);
        json.put("publisherIconUrl", publisherIconUrl);
        json.put("publisherUserId", publisherUserId);
        json.put("publisherName", publisherName);
        json.put("name", activityName);
        json.put("activityPageView", activityPageView);
        json.put("albumId", albumId);
        json.put("publisherUserNumber", publisherUserNumber);
        // Writes the camel-case signUpNumber, which fromJson reads only when signupNumber is
        // absent.
        json.put("signUpNumber", signUpNumber);
        json.put("introduction", introduction);
        json.put("isShowMeData", showMeData);
        json.put("meData", meData);
        json.put("numerCountLimit", numerCountLimit);
        json.put("activityClassId", activityClassId);
        json.put("activityClassName", activityClassName);
        json.put("isExpired", expired ? 1 : 0);
        json.put("activityStatus", activityStatus);
        json.put("circleId", circleId);
        json.put("circleName", circleName);
        json.put("circleImageUrl", circleImageUrl);
        json.put("peoplesum", peopleSum);
        json.put("maxcount", maxCount);
        json.put("description", description);
        json.put("isBindCircle", isBindCircle ? 1 : 0);
        json.put("introductionImgList", JsonUtils.toJsonArray(introductionImgList));
        json.put("signUpUserList", JsonUtils.toJsonArray(signUpUserList));
        json.put("activityPhotoGalleryList", JsonUtils.toJsonArray(activityPhotoGalleryList));
        json.put("onlineOrTheLine", onlineOrTheLine);
        json.put("isAlreadyRead", isAlreadyRead);
        json.put("useVoucher", useVoucher ? 1 : 0);
        json.put("hasQi", hasQi ? 1 : 0);
        json.put("hasLink", hasLink ? 1 : 0);
        json.put("isFullSignUpNumber", isFullSignUpNumber ? 1 : 0);
        json.put("isOfficialrelease", isOfficialRelease ? 1 : 0);
        json.put("isCollected", collected ? 1 : 0);
        json.put("collectionTimes", collectionTimes);
        json.put("currencyType", currencyType);
        // A zero or negative time is left out, and fromJson then reads it back as 0.
        if (historyLogTime > 0) {
            json.put("HistoryLogTime", historyLogTime);
        }
        // The two status values are sent only together with a code. Without numberCode none of the
        // three keys appear, and fromJson then sets numberCodeStatus to 0.
        if (numberCode != null) {
            json.put("numberCode", numberCode);
            json.put("codeStatus", codeStatus);
            json.put("numberCodeStatus", numberCodeStatus);
        }
        // Leaving the key out when tickets is null makes fromJson restore null, which keeps it
        // separate from an empty list.
        if (tickets != null) {
            json.put("ticketList", JsonUtils.toJsonArray(tickets));
        }
        json.put("hasQuestion", hasQuestion ? 1 : 0);
    }

    /**
     * Reached only through JSON_CREATOR; any JSONException from fromJson passes straight to the
     * caller.
     */
    private static Movement createFromJson(JSONObject json) throws JSONException {
        Movement movement = new Movement();
        movement.fromJson(json);
        return movement;
    }

    /**
     * Rebuilds each object through the private Parcel constructor; newArray supplies a sized
     * array, as Parcelable requires.
     */
    public static final Parcelable.Creator<Movement> CREATOR = new Parcelable.Creator<Movement>() {
        @Override
        public Movement createFromParcel(Parcel source) {
            return new Movement(source);
        }

        @Override
        public Movement[] newArray(int size) {
            return new Movement[size];
        }
    };

    /**
     * The parser handed to the app.http layer; each call builds a new Movement from one JSON
     * object.
     */
    public static ObjectParser JSON_CREATOR = new ObjectParser() {
        @Override
        public JsonModel parse(JSONObject json) throws JSONException {
            return createFromJson(json);
        }
    };

    /**
     * 0 while the user's payment for the movement has not been refunded.
     */
    private int refundState;
    /**
     * The publisher chose not to show the host on the detail page.
     */
    private boolean hostHidden;
    /**
     * The position of the movement in a search result, sent back to get the next page.
     */
    private long sortTime;
    /**
     * Read from the JSON key notificationInfo (null when missing) and carried as the last field of
     * the Parcel.
     */
    private String notificationInfo;

    /**
     * This field and the three after it have getters but no setters, so they change only through
     * fromJson or readFromParcel.
     */
    public int getRefundState() {
        return refundState;
    }

    public boolean isHostHidden() {
        return hostHidden;
    }

    public long getSortTime() {
        return sortTime;
    }

    public String getNotificationInfo() {
        return notificationInfo;
    }
}
