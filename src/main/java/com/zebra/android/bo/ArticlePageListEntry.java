/*
 * Holds one page of articles with its paging cursor (lastId, pageSize, hasNext) and has no
 * setters, so it is filled only by JSON_PARSER or from a Parcel. Each article is parsed by
 * Article.JSON_PARSER and parceled with Article.CREATOR.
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

/**
 * 文章分页类
 */
public class ArticlePageListEntry implements Parcelable, JsonModel {

	/**
	 * 创建一个匿名{@link ObjectParser}对象，来负责将JSON转为{@link ArticlePageListEntry}对象。
	 */
	public static ObjectParser JSON_PARSER = new ObjectParser() {
		@Override
		public JsonModel parse(JSONObject json) throws JSONException {
			// Missing paging keys default to 0 or false; a missing articleList leaves articles
			// null rather than empty.
			ArticlePageListEntry entry = new ArticlePageListEntry();
			entry.lastId = json.optLong("lastId");
			entry.pageSize = json.optInt("pageSize");
			entry.hasNext = json.optBoolean("hasNext");
			JSONArray articleArray = json.optJSONArray("articleList");
			if (articleArray != null) {
				int count = articleArray.length();
				entry.articles = new ArrayList<Article>(count);
				for (int i = 0; i < count; ++i) {
					// The parameter is reused for each array element; getJSONObject throws if an
					// element is not an object.
					json = articleArray.getJSONObject(i);
					entry.articles.add((Article) Article.JSON_PARSER.parse(json));
				}
			}
			return entry;
		}
	};

	/**
	 * 下一页起始id
	 */
	private long lastId;

	/**
	 * 分页页面尺寸
	 */
	private int pageSize;

	/**
	 * 是否有下一页
	 */
	private boolean hasNext;

	private List<Article> articles;

	public long getLastId() {
		return lastId;
	}

	public int getPageSize() {
		return pageSize;
	}

	public boolean isHasNext() {
		return hasNext;
	}

	public List<Article> getArticles() {
		return articles;
	}

	public static final Creator<ArticlePageListEntry> CREATOR = new Creator<ArticlePageListEntry>() {
		@Override
		public ArticlePageListEntry createFromParcel(Parcel source) {
			ArticlePageListEntry obj = new ArticlePageListEntry();
			obj.readFromParcel(source);
			return obj;
		}

		@Override
		public ArticlePageListEntry[] newArray(int size) {
			return new ArticlePageListEntry[size];
		}
	};

	/**
	 * Reads in the order writeToParcel writes: lastId, pageSize, hasNext as a byte, then the
	 * article list.
	 */
	private void readFromParcel(Parcel in) {
		this.lastId = in.readLong();
		this.pageSize = in.readInt();
		this.hasNext = in.readByte() != 0;
		this.articles = in.createTypedArrayList(Article.CREATOR);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.lastId);
		dest.writeInt(this.pageSize);
		// hasNext is stored as one byte, 1 or 0, and read back as true for any non-zero byte.
		dest.writeByte((byte) (this.hasNext ? 1 : 0));
		dest.writeTypedList(this.articles);
	}

	@Override
	public int describeContents() {
		return 0;
	}

}
