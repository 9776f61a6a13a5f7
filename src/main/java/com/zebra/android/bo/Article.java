/*
 * Represents an article built on the activity base record: the inherited id and theme hold the
 * article id and title, while extra fields hold the article image, counters, a linked activity,
 * the publisher and a list of paragraphs. fromJson runs the base reader first and then overwrites
 * the id and title from article keys, while toJson writes its own key set without calling the base
 * writer. The Parcel form appends the article fields after the base fields, with the paragraph
 * list last.
 */
package com.zebra.android.bo;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.http.JsonModel;
import app.http.ObjectParser;
import app.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文章
 */
public class Article extends ActivityObject implements JsonModel {

	/**
	 * 创建一个匿名{@link ObjectParser}对象，来负责将JSON转为{@link Article}对象。
	 */
	public static ObjectParser JSON_PARSER = new ObjectParser() {
		// Delegates to parseJson, which fills a new Article through fromJson.
		@Override
		public JsonModel parse(JSONObject json) throws JSONException {
			return parseJson(json);
		}
	};

	/**
	 * Builds each instance through the private Parcel constructor, which reads base and article
	 * fields in one pass.
	 */
	public static final Creator<Article> CREATOR = new Creator<Article>() {
		@Override
		public Article createFromParcel(Parcel source) {
			return new Article(source);
		}
		@Override
		public Article[] newArray(int size) {
			return new Article[size];
		}
	};

	/**
	 * 文章图片的URL
	 */
	private String articleImgUrl;

	private long articleCreateTime;

	private int pageView;

	private int praiseCount;

	private int paragraphId;

	private String articleDescription;
   
	/**
	 * 文章关联活动ID
	 */
	private String linkedActivityId;
	/**
	 * 文章关联活动图片
	 */
	private String activityImgUrl;
	/**
	 * 文章关联活动标题
	 */
	private String activityTitle;
	private long activityStartingTime;
	private long activityEndTime;
	
	private String publisherUserId;
	private String publisherUserName;
	private String publisherImgUrl;

	/**
	 * Null when the JSON had no paragraphList key; parceled last as a typed list of
	 * ArticleParagraph.
	 */
	private List<ArticleParagraph> paragraphs;

	private boolean praised;

	private String articleSummary;//文章摘要

	public Article() {
	}

	/**
	 * Copies the base fields through the base copy constructor, then the listed article fields by
	 * reference.
	 */
	public Article(Article that) {
		super(that);
		this.articleImgUrl = that.articleImgUrl;
		this.articleCreateTime = that.articleCreateTime;
		this.pageView = that.pageView;
		this.praiseCount = that.praiseCount;
		this.paragraphId = that.paragraphId;
		this.articleDescription = that.articleDescription;
		this.linkedActivityId = that.linkedActivityId;
		this.activityImgUrl = that.activityImgUrl;
		this.activityTitle = that.activityTitle;
		this.activityStartingTime = that.activityStartingTime;
		this.activityEndTime = that.activityEndTime;
		this.publisherUserId = that.publisherUserId;
		this.publisherUserName = that.publisherUserName;
		this.publisherImgUrl = that.publisherImgUrl;
		this.articleSummary = that.articleSummary;
	}

	/**
	 * Calls the overriding readFromParcel, so base fields are read first and article fields after
	 * them.
	 */
	private Article(Parcel in) {
		readFromParcel(in);
	}

	public String getArticleImgUrl() {
		return articleImgUrl;
	}

	public void setArticleImgUrl(String articleImgUrl) {
		this.articleImgUrl = articleImgUrl;
	}

	public String getActivityImgUrl() {
		return activityImgUrl;
	}

	public void setActivityImgUrl(String activityImgUrl) {
		this.activityImgUrl = activityImgUrl;
	}

	public String getArticleDescription() {
		return articleDescription;
	}

	public void setArticleDescription(String articleDescription) {
		this.articleDescription = articleDescription;
	}

	public String getActivityTitle() {
		return activityTitle;
	}

	public void setActivityTitle(String activityTitle) {
		this.activityTitle = activityTitle;
	}

	public long getArticleCreateTime() {
		return articleCreateTime;
	}

	public void setArticleCreateTime(long articleCreateTime) {
		this.articleCreateTime = articleCreateTime;
	}

	public int getPageView() {
		return pageView;
	}

	public void setPageView(int pageView) {
		this.pageView = pageView;
	}

	public int getPraiseCount() {
		return praiseCount;
	}

	public void setPraiseCount(int praiseCount) {
		this.praiseCount = praiseCount;
	}

	public int getParagraphId() {
		return paragraphId;
	}

	public void setParagraphId(int paragraphId) {
		this.paragraphId = paragraphId;
	}

	public String getLinkedActivityId() {
		return linkedActivityId;
	}

	public void setLinkedActivityId(String linkedActivityId) {
		this.linkedActivityId = linkedActivityId;
	}

	public long getActivityStartingTime() {
		return activityStartingTime;
	}

	public void setActivityStartingTime(long activityStartingTime) {
		this.activityStartingTime = activityStartingTime;
	}

	public long getActivityEndTime() {
		return activityEndTime;
	}

	public void setActivityEndTime(long activityEndTime) {
		this.activityEndTime = activityEndTime;
	}

	public String getPublisherUserId() {
		return publisherUserId;
	}

	public void setPublisherUserId(String publisherUserId) {
		this.publisherUserId = publisherUserId;
	}

	public String getPublisherUserName() {
		return publisherUserName;
	}

	public void setPublisherUserName(String publisherUserName) {
		this.publisherUserName = publisherUserName;
	}

	public String getPublisherImgUrl() {
		return publisherImgUrl;
	}

	public void setPublisherImgUrl(String publisherImgUrl) {
		this.publisherImgUrl = publisherImgUrl;
	}

	public List<ArticleParagraph> getParagraphs() {
		return paragraphs;
	}

	public void setParagraphs(List<ArticleParagraph> paragraphList) {
		this.paragraphs = paragraphList;
	}

	public boolean isPraised() {
		return praised;
	}

	public void setPraised(boolean praised) {
		this.praised = praised;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	protected void readFromParcel(Parcel in) {
		// Base fields come first because writeToParcel writes them first; the remaining reads
		// follow the write order one for one.
		super.readFromParcel(in);
		this.articleImgUrl = in.readString();
		this.articleCreateTime = in.readLong();
		this.pageView = in.readInt();
		this.praiseCount = in.readInt();
		this.paragraphId = in.readInt();
		this.articleDescription = in.readString();
		this.linkedActivityId = in.readString();
		this.activityImgUrl = in.readString();
		this.activityTitle = in.readString();
		this.activityStartingTime = in.readLong();
		this.activityEndTime = in.readLong();
		this.publisherUserId = in.readString();
		this.publisherUserName = in.readString();
		this.publisherImgUrl = in.readString();
		// The flag travels as an int, 1 for true and 0 for false.
		this.praised = in.readInt() == 1;
		this.articleSummary = in.readString();
		// A list written as null comes back as null; otherwise each paragraph is rebuilt with
		// ArticleParagraph.CREATOR.
		this.paragraphs = in.createTypedArrayList(ArticleParagraph.CREATOR);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(this.articleImgUrl);
		dest.writeLong(this.articleCreateTime);
		dest.writeInt(this.pageView);
		dest.writeInt(this.praiseCount);
		dest.writeInt(this.paragraphId);
		dest.writeString(this.articleDescription);
		dest.writeString(this.linkedActivityId);
		dest.writeString(this.activityImgUrl);
		dest.writeString(this.activityTitle);
		dest.writeLong(this.activityStartingTime);
		dest.writeLong(this.activityEndTime);
		dest.writeString(this.publisherUserId);
		dest.writeString(this.publisherUserName);
		dest.writeString(this.publisherImgUrl);
		dest.writeInt(this.praised ? 1 : 0);
		dest.writeString(articleSummary);
		dest.writeTypedList(paragraphs);
	}

	@Override
	public void fromJson(JSONObject json) throws JSONException {
		// The base reader runs first and may set the id from "activityId"; the next line replaces
		// it with "articleId", or null if absent. For {"articleId":"a1","activityId":"x9"} the id
		// ends as a1 and linkedActivityId as x9.
		super.fromJson(json);
		this.setActivityId(json.optString("articleId",null));
		this.setTheme(json.optString("articleTitle",null));
		// The null fallbacks keep missing text keys as null rather than the empty string the base
		// reader gives, and the counters fall back to 0.
		this.articleImgUrl = json.optString("articleImgUrl",null);
		this.articleCreateTime = json.optLong("articleCreateTime");
		this.pageView = json.optInt("articlePageView",0);
		this.praiseCount = json.optInt("articlePraiseCount",0);
		this.paragraphId = json.optInt("articleParagraphId",0);
		this.linkedActivityId = json.optString("activityId",null);
		this.activityImgUrl = json.optString("activityImgUrl",null);
		this.activityTitle = json.optString("activityTitle",null);
		this.activityStartingTime = json.optLong("activityStartingTime");
		this.activityEndTime = json.optLong("activityEndTime");
		this.publisherUserId = json.optString("publisherUserId",null);
		this.publisherUserName = json.optString("publisherUserName",null);
		this.publisherImgUrl = json.optString("publisherImgUrl",null);
		// A missing key clears the list; a key whose value is not an array leaves paragraphs as
		// they were, and every element must be a JSON object or getJSONObject throws.
		if (json.has("paragraphList")) {
			JSONArray jsonParagraphArray = json.optJSONArray("paragraphList");
			if (jsonParagraphArray != null) {
				int count = jsonParagraphArray.length();
				this.paragraphs = new ArrayList<ArticleParagraph>(count);
				for (int i = 0; i < count; ++i) {
					JSONObject jsonObject = jsonParagraphArray.getJSONObject(i);
					// Each element is parsed with ArticleParagraph.jsonCreator and cast to
					// ArticleParagraph.
					this.paragraphs.add((ArticleParagraph) ArticleParagraph.jsonCreator.parse(jsonObject));
				}
			}
		}else {
			this.paragraphs = null;
		}
		// The flag is true when the value is exactly 1 or the boolean true, so the boolean that
		// toJson writes here reads back as well.
		this.praised = json.optInt("isPraise") == 1 || json.optBoolean("isPraise");
	}

	@Override
	public void toJson(JSONObject json) throws JSONException {
		// Uses the article keys for the inherited id and title instead of the base "id" and
		// "theme", matching what fromJson reads back.
		json.put("articleId", getActivityId());
		json.put("articleTitle", getTheme());
		json.put("articleImgUrl", articleImgUrl);
		json.put("articleCreateTime", articleCreateTime);
		json.put("articleImgUrl", articleImgUrl);
		json.put("articleCreateTime", articleCreateTime);
		json.put("articlePageView",pageView);
		json.put("articlePraiseCount",praiseCount);
		json.put("articleParagraphId",paragraphId);
		// The linked activity fields are written only when a linked id exists, so an article
		// without one omits all five of these keys.
		if (!TextUtils.isEmpty(linkedActivityId)) {
			json.put("activityId",linkedActivityId);
			json.put("activityImgUrl",activityImgUrl);
			json.put("activityTitle",activityTitle);
			json.put("activityStartingTime",activityStartingTime);
			json.put("activityStartingTime",activityStartingTime);
			json.put("activityEndTime",activityEndTime);
		}
		json.put("publisherUserId",publisherUserId);
		json.put("publisherUserName",publisherUserName);
		json.put("publisherImgUrl",publisherImgUrl);
		// An empty list is not written, so after fromJson it comes back as null rather than as an
		// empty list.
		if (paragraphs != null && !paragraphs.isEmpty()) {
			json.put("paragraphList",JsonUtils.toJsonArray(paragraphs));
		}
		json.put("isPraise",praised);
	}
	
	/**
	 * Creates an empty Article and fills it through fromJson, base fields included.
	 */
	private static Article parseJson(JSONObject json) throws JSONException {
		Article retVal = new Article();
		retVal.fromJson(json);
		return retVal;
	}

	public String getArticleSummary() {
		return articleSummary;
	}

	public void setArticleSummary(String articleSummary) {
		this.articleSummary = articleSummary;
	}

	/**
	 * Local file of the article picture, kept with the draft until it is uploaded.
	 */
	private String imageFileUrl;

	public String getImageFileUrl() {
		return imageFileUrl;
	}

	public void setImageFileUrl(String imageFileUrl) {
		this.imageFileUrl = imageFileUrl;
	}
}
