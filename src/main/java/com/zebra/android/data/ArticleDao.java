/*
 * Stores articles and their paragraphs through the app's content provider, under two URIs built
 * from the provider authority, and reads them back into Article and ArticleParagraph objects.
 * Writes put the article row and its paragraph rows into one ContentProviderOperation batch,
 * linked by a caller-supplied article UUID that every paragraph row also carries. articleToValues
 * and paragraphToValues turn objects into rows, and readArticle and readParagraph turn cursor rows
 * back into objects. Every public method that queries or writes catches any Throwable, prints it
 * and reports failure as false or null, so callers must check results instead of expecting
 * exceptions.
 */
package com.zebra.android.data;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.zebra.android.bo.ActivityObject;
import com.zebra.android.bo.Article;
import com.zebra.android.bo.ArticleParagraph;
import com.zebra.android.data.DataContract.ArticleColumns;
import com.zebra.android.data.DataContract.ParagraphColumns;

import hk.taldazo.common.data.NoteContract;

import java.util.ArrayList;
import java.util.List;

public class ArticleDao {

	/**
	 * Matches article rows by server article id; used by updatePostStatus, updatePostStatuses and
	 * hasArticle.
	 */
	private static final String articleIdSelection = ArticleColumns.ARTICLE_ID + "=?";
	private static final String paragraphIdSelection = ParagraphColumns.ARTICLEID + "=? AND "+ParagraphColumns.PARAGRAPHID+"=?";
	/**
	 * Matches article rows by local UUID, the key shared with paragraph rows; used by
	 * updateArticle, getArticle and deleteArticle.
	 */
	private static final String articleUuidSelection = ArticleColumns.ARTICLE_UUID + "=?";
	private static final String articleUuidFilter = DataContract.ArticleColumns.ARTICLE_UUID + "=?";
	
	/**
	 * Columns read by getArticle and hasArticle. POSTSTATUS and the publisher columns are not
	 * listed, so readArticle finds their index to be -1 and leaves those fields unset for rows
	 * from getArticle.
	 */
	private static final String[] articleProjection = {            
			DataContract.ArticleColumns._ID,
			DataContract.ArticleColumns.ARTICLE_ID,
			DataContract.ArticleColumns.THEME,
			DataContract.ArticleColumns.CREATETIME,
			DataContract.ArticleColumns.IMAGEURL,
			DataContract.ArticleColumns.IMAGEFILEURL,
	        DataContract.ArticleColumns.USERID,
	        DataContract.ArticleColumns.PARAGRAPHID,
	        DataContract.ArticleColumns.PAGEVIEW,
	        DataContract.ArticleColumns.PRAISECOUNT,
	        DataContract.ArticleColumns.ARTIVTYID,
	        DataContract.ArticleColumns.ARTIVTYIMAGEURL,
	        DataContract.ArticleColumns.ARTIVTYTITLE,
	        DataContract.ArticleColumns.ARTIVTYSTARTTIME,
	        DataContract.ArticleColumns.ARTIVTYENDTIME,
	        DataContract.ArticleColumns.ARTICLE_UUID
			};
	
	/**
	 * The URIs use the same authority that the write methods pass to applyBatch, so the operations
	 * and the batch target one provider.
	 */
	public static Uri getArticlesUri(Context context) {
		return NoteContract.buildUri(MainContentProvider.getDataAuthority(context), "articles");
	}
	
	public static Uri getParagraphsUri(Context context) {
		return NoteContract.buildUri(MainContentProvider.getDataAuthority(context), "articleparagraphs");
	}
	
	/**
	 * Inserts the article row as POSTING plus one row per paragraph, all in one applyBatch call.
	 * static synchronized locks ArticleDao.class, so the synchronized writers here never run at
	 * the same time in one process, while getArticle, getArticlesByUser and getParagraphs are not
	 * locked. A null paragraphs list throws in the loop before the batch is applied and yields
	 * false.
	 */
	public static synchronized boolean insertArticle(Context context, String userId, Article article,
			String articleUuid, List<ArticleParagraph> paragraphs) {
		try {
			Uri artUri = getArticlesUri(context);
			ArrayList<ContentProviderOperation> operList = new ArrayList<ContentProviderOperation>();
			
			ContentValues vals = articleToValues(article);
			// USERID and ARTICLE_UUID are added here because articleToValues does not write them,
			// and updateArticle leaves both as inserted.
			vals.put(ArticleColumns.USERID, userId);
			// Overrides the POSTSTATUS that articleToValues wrote, so a new article always starts
			// as POSTING.
			vals.put(ArticleColumns.POSTSTATUS, ActivityObject.PostStatus.POSTING.getValue());
			vals.put(ArticleColumns.ARTICLE_UUID, articleUuid);
			operList.add(ContentProviderOperation.newInsert(artUri).withValues(vals).build());
			
			Uri paraUri = getParagraphsUri(context);
			for (ArticleParagraph p : paragraphs) {
				vals = paragraphToValues(p);
				// Each paragraph row carries the article's id from getActivityId and also the
				// local UUID; getParagraphs and the delete in updateArticle key on the UUID.
				vals.put(ParagraphColumns.ARTICLEID, article.getActivityId());
				vals.put(ParagraphColumns.ARTICLE_UUID, articleUuid);
				// The paragraph's extra value is stored as LOCALUUID, and readParagraph returns it
				// through setParagraphExtra.
				vals.put(ParagraphColumns.LOCALUUID, p.getParagraphExtra());
				operList.add(ContentProviderOperation.newInsert(paraUri).withValues(vals).build());
			}
			String authority = MainContentProvider.getDataAuthority(context);
			context.getContentResolver().applyBatch(authority, operList);
			return true;
		} catch (Throwable t) {
			t.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Rewrites the article matched by articleUuid and replaces its paragraphs: one update, one
	 * delete of all paragraph rows with that UUID, then one insert per given paragraph, in that
	 * order. The delete must come before the inserts, or the new rows would be removed with the
	 * old ones. An empty list leaves the article with no paragraphs.
	 */
	public static synchronized boolean updateArticle(Context context, String articleUuid, Article article, List<ArticleParagraph> paragraphs) {
		try {
			Uri artUri = getArticlesUri(context);
			String selection = articleUuidSelection;
			String[] selectionArgs = {articleUuid};

			ArrayList<ContentProviderOperation> operList = new ArrayList<ContentProviderOperation>();
			ContentValues vals = articleToValues(article);
			// Resets the status to POSTING after any edit, as insertArticle does for new rows.
			vals.put(ArticleColumns.POSTSTATUS, ActivityObject.PostStatus.POSTING.getValue());
			operList.add(ContentProviderOperation.newUpdate(artUri).withValues(vals).withSelection(selection, selectionArgs).build());
			
			Uri paraUri = getParagraphsUri(context);
			// Reuses selectionArgs, so the delete targets the same UUID as the update.
			operList.add(ContentProviderOperation.newDelete(paraUri).withSelection(ParagraphColumns.ARTICLE_UUID + "=?", selectionArgs).build());
			for (ArticleParagraph p : paragraphs) {
				vals = paragraphToValues(p);
				vals.put(ParagraphColumns.ARTICLEID, article.getActivityId());
				vals.put(ParagraphColumns.LOCALUUID, p.getParagraphExtra());
				vals.put(ParagraphColumns.ARTICLE_UUID, articleUuid);

				operList.add(ContentProviderOperation.newInsert(paraUri).withValues(vals).build());
			}
			String authority = MainContentProvider.getDataAuthority(context);
			context.getContentResolver().applyBatch(authority, operList);
			return true;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		// Reached only when the batch failed, so the result is false when it was not applied.
		return false;
	}
	
	/**
	 * Sets POSTSTATUS on rows whose ARTICLE_ID equals articleId and returns true only if at least
	 * one row changed. A null postStatus throws on getValue and yields false.
	 */
	public static synchronized boolean updatePostStatus(Context context, String articleId, ActivityObject.PostStatus postStatus) {
		try {
			Uri artUri = getArticlesUri(context);
			String selection = articleIdSelection;
			String[] selectionArgs = {articleId};

			ContentValues vals = new ContentValues();
			vals.put(ArticleColumns.POSTSTATUS, postStatus.getValue());
			int r = context.getContentResolver().update(artUri, vals, selection, selectionArgs);
			return r > 0;
		} catch (Throwable t) {
			t.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Batches one POSTSTATUS update per article, matched by its activity id. Unlike
	 * updatePostStatus, the result does not reflect how many rows changed: true means only that
	 * the batch was applied, and an empty list applies an empty batch.
	 */
	public static synchronized boolean updatePostStatuses(Context context, List<Article> articles) {
		try {
			Uri artUri = getArticlesUri(context);

			ArrayList<ContentProviderOperation> operList = new ArrayList<ContentProviderOperation>();
			for (Article a : articles) {
				String selection = articleIdSelection;
				String[] selectionArgs = {a.getActivityId()};
				ContentValues vals = new ContentValues();
				vals.put(ArticleColumns.POSTSTATUS, a.getPostStatus().getValue());
				operList.add(ContentProviderOperation.newUpdate(artUri).withValues(vals).withSelection(selection, selectionArgs).build());
			}
			String authority = MainContentProvider.getDataAuthority(context);
			context.getContentResolver().applyBatch(authority, operList);
			return true;
		} catch (Throwable t) {
			t.printStackTrace();
			return false;
		}
	}
	
 	/**
 	 * Returns the first row whose ARTICLE_UUID matches, or null when none matches or the query
 	 * fails. The row is read through articleProjection, so the post status and publisher fields
 	 * stay unset.
 	 */
 	public static Article getArticle(Context context, String articleUuid) {
		Cursor c = null;
		String selection = articleUuidSelection;
		String[] selectionArgs = {articleUuid};
		try {
			Uri uri = getArticlesUri(context);
			c = context.getContentResolver().query(uri, articleProjection, selection, selectionArgs, null);
			Article article = null;
			if (c.moveToFirst()) {
				article = readArticle(c);
			}
			// Closed here on success; the finally block closes the cursor only when an exception
			// skipped this line.
			c.close();
			return article;
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		} finally {
			if (c != null && c.isClosed() == false) {
				c.close();
			}
		}
	}
	
 	/**
 	 * Lists the user's articles newest first by CREATETIME. The null projection asks for all
 	 * columns, so, unlike getArticle, the guarded post status and publisher fields can be filled.
 	 * Returns an empty list when nothing matches and null on failure.
 	 */
 	public static List<Article> getArticlesByUser(Context context, String userId) {
		Cursor c = null;
		String selection = ArticleColumns.USERID+" =?";
		String[] selectionArgs = {userId};
		String orderBy = ArticleColumns.CREATETIME+" DESC";
		try {
			Uri uri = getArticlesUri(context);
			c = context.getContentResolver().query(uri, null, selection, selectionArgs, orderBy);
			List<Article> articles = new ArrayList<Article>(c.getCount());
			while (c.moveToNext()) {
				articles.add(readArticle(c));
			}
			c.close();
			return articles;
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		} finally {
			if (c != null && c.isClosed() == false) {
				c.close();
			}
		}
	}
	
	/**
	 * Deletes the article rows matched by UUID and returns true if any was removed; only the
	 * articles URI is touched here.
	 */
	public static synchronized boolean deleteArticle(Context context, String articleUuid) {
		try {
			Uri artUri = getArticlesUri(context);
			String selection = articleUuidSelection;
			String[] selectionArgs = {articleUuid};
			int r = context.getContentResolver().delete(artUri, selection, selectionArgs);
			if (r > 0) {
				return true;
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Checks by server article id whether any row exists. A null or empty id returns false without
	 * a query, and so does a failed query.
	 */
	public static synchronized boolean hasArticle(Context context, String articleId) {
		Cursor c = null;
		if (!TextUtils.isEmpty(articleId)) {
			try {	
				String[] selectionArgs = {articleId};
				Uri artUri = getArticlesUri(context);
				String selection = articleIdSelection;
				c = context.getContentResolver().query(artUri, articleProjection, selection, selectionArgs, null);
				// moveToFirst is true exactly when the cursor has at least one row.
				boolean ret = c.moveToFirst();
				c.close();
				return ret;
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
		return false;
	}
	
	/**
	 * Builds an Article from the cursor's current row. Column indexes are looked up by name on
	 * each call, so the cursor may come from any projection, but only POSTSTATUS and the three
	 * publisher columns are checked for -1; the other columns are expected to be in the
	 * projection.
	 */
	private static Article readArticle(Cursor c) {
		int kUuid = c.getColumnIndex(ArticleColumns.ARTICLE_UUID);
		int kId = c.getColumnIndex(ArticleColumns.ARTICLE_ID);
		int kPic = c.getColumnIndex(ArticleColumns.IMAGEURL);
		int kPicFileUrl = c.getColumnIndex(ArticleColumns.IMAGEFILEURL);
		int kTheme = c.getColumnIndex(ArticleColumns.THEME);
		int kCreateTm = c.getColumnIndex(ArticleColumns.CREATETIME);
		int kPostStatus = c.getColumnIndex(ArticleColumns.POSTSTATUS);
		
		int kParagraphId = c.getColumnIndex(ArticleColumns.PARAGRAPHID);
		int kPageView = c.getColumnIndex(ArticleColumns.PAGEVIEW);
		int kPraiseCount = c.getColumnIndex(ArticleColumns.PRAISECOUNT);
		
		int kActivityId = c.getColumnIndex(ArticleColumns.ARTIVTYID);
		int kActivityPic = c.getColumnIndex(ArticleColumns.ARTIVTYIMAGEURL);
		int kActivityTitle = c.getColumnIndex(ArticleColumns.ARTIVTYTITLE);
		int kActivityStartTm = c.getColumnIndex(ArticleColumns.ARTIVTYSTARTTIME);
		int kActivityEndTm = c.getColumnIndex(ArticleColumns.ARTIVTYENDTIME);
		
		int kPublishUserId = c.getColumnIndex(ArticleColumns.PUBLISHUSERID);
		int kPublishUserName = c.getColumnIndex(ArticleColumns.PUBLISHUSERNAME);
		int kPublishImageUrl = c.getColumnIndex(ArticleColumns.PUBLISHIMAGEURL);
	
		Article article = new Article();
		article.setArticleSummary(c.getString(kUuid));
		article.setActivityId(c.getString(kId));
		article.setTheme(c.getString(kTheme));
		article.setArticleImgUrl(c.getString(kPic));
		article.setImageFileUrl(c.getString(kPicFileUrl));
		article.setArticleCreateTime(c.getLong(kCreateTm));

		// getArticle's projection lacks POSTSTATUS, so its articles keep whatever status a new
		// Article starts with.
		if (kPostStatus > -1) {
			article.setPostStatus(ActivityObject.PostStatus.fromValue(c.getInt(kPostStatus)));
		}
		article.setParagraphId(c.getInt(kParagraphId));
		article.setPageView(c.getInt(kPageView));
		article.setPraiseCount(c.getInt(kPraiseCount));
		
		article.setActivityId(c.getString(kActivityId));
		article.setActivityImgUrl(c.getString(kActivityPic));
		article.setActivityTitle(c.getString(kActivityTitle));
		article.setActivityStartingTime(c.getLong(kActivityStartTm));
		article.setActivityEndTime(c.getLong(kActivityEndTm));
		
		if (kPublishUserId > -1) {
			article.setPublisherUserId(c.getString(kPublishUserId));
		}
		if (kPublishUserName > -1) {
			article.setPublisherUserName(c.getString(kPublishUserName));
		}
		if (kPublishImageUrl > -1) {
			article.setPublisherImgUrl(c.getString(kPublishImageUrl));
		}
		return article;
	}
	
	/**
	 * Maps an Article to article-table values for insert and update; USERID and ARTICLE_UUID are
	 * left to the callers.
	 */
	private static ContentValues articleToValues(Article a) {
		ContentValues vals = new ContentValues();
		vals.put(ArticleColumns.ARTICLE_ID, a.getActivityId());
		vals.put(ArticleColumns.IMAGEURL, a.getArticleImgUrl());
		vals.put(ArticleColumns.THEME, a.getTheme());
		vals.put(ArticleColumns.CREATETIME, a.getArticleCreateTime());
		vals.put(ArticleColumns.IMAGEFILEURL, a.getImageFileUrl());
		
		vals.put(ArticleColumns.PUBLISHUSERID, a.getPublisherUserId());
		vals.put(ArticleColumns.PUBLISHUSERNAME, a.getPublisherUserName());
		vals.put(ArticleColumns.PUBLISHIMAGEURL, a.getPublisherImgUrl());

		// A missing status is stored as 0, so the column is always present in the values.
		if (a.getPostStatus() != null) {
			vals.put(ArticleColumns.POSTSTATUS, a.getPostStatus().getValue());
		} else {
			vals.put(ArticleColumns.POSTSTATUS, 0);
		}
		vals.put(ArticleColumns.PARAGRAPHID, a.getParagraphId());
		vals.put(ArticleColumns.PAGEVIEW, a.getPageView());
		vals.put(ArticleColumns.PRAISECOUNT, a.getPraiseCount());
		
		// With no activity id, the five activity columns are written as explicit nulls, so an
		// update clears any activity values that an earlier write stored.
		if (a.getActivityId() != null) {
			vals.put(ArticleColumns.ARTIVTYID, a.getActivityId());
			vals.put(ArticleColumns.ARTIVTYIMAGEURL, a.getArticleImgUrl());
			vals.put(ArticleColumns.ARTIVTYTITLE, a.getActivityTitle());
			vals.put(ArticleColumns.ARTIVTYSTARTTIME, a.getActivityStartingTime());
			vals.put(ArticleColumns.ARTIVTYENDTIME, a.getActivityEndTime());
		} else {
			vals.putNull(ArticleColumns.ARTIVTYID);
			vals.putNull(ArticleColumns.ARTIVTYIMAGEURL);
			vals.putNull(ArticleColumns.ARTIVTYTITLE);
			vals.putNull(ArticleColumns.ARTIVTYSTARTTIME);
			vals.putNull(ArticleColumns.ARTIVTYENDTIME);
		}
		return vals;
	}
	
	/**
	 * Builds an ArticleParagraph from the current row of a paragraphs cursor; every column looked
	 * up here is expected in the projection.
	 */
	private static ArticleParagraph readParagraph(Cursor c) {
		int kId = c.getColumnIndex(ParagraphColumns.PARAGRAPHID);
		int kContext = c.getColumnIndex(ParagraphColumns.CONTENT);
		int kPic = c.getColumnIndex(ParagraphColumns.IMAGEURL);
		int kPicSmall = c.getColumnIndex(ParagraphColumns.IMAGEURLSMALL);
		int kPicFileUrl = c.getColumnIndex(ParagraphColumns.IMAGEFILEURL);
		int kUploaded = c.getColumnIndex(ParagraphColumns.UPLOADED);
		int kSortNumber = c.getColumnIndex(ParagraphColumns.SORTNUMBER);
		int kLocalUuid = c.getColumnIndex(ParagraphColumns.LOCALUUID);

		ArticleParagraph ap = new ArticleParagraph();
		ap.setParagraphId(c.getInt(kId));
		ap.setParagraphText(c.getString(kContext));
		ap.setParagraphImgUrl(c.getString(kPic));
		ap.setParagraphSmallImgUrl(c.getString(kPicSmall));
		ap.setParagraphNote(c.getString(kPicFileUrl));
		// A null UPLOADED or SORTNUMBER leaves the object's default. UPLOADED counts as true only
		// when it is exactly 1, so a stored 2 reads as false.
		if (!c.isNull(kUploaded)) {
			ap.setParagraphFlag(c.getInt(kUploaded) == 1);
		}
		if (!c.isNull(kSortNumber)) {
			ap.setParagraphOrder(c.getInt(kSortNumber));
		}
		ap.setParagraphExtra(c.getString(kLocalUuid));
		return ap;
	}
	
	/**
	 * Maps a paragraph to row values without its article links; callers add ARTICLEID,
	 * ARTICLE_UUID and LOCALUUID.
	 */
	private static ContentValues paragraphToValues(ArticleParagraph a) {
		ContentValues vals = new ContentValues();
		vals.put(ParagraphColumns.PARAGRAPHID, a.getParagraphId());
		vals.put(ParagraphColumns.CONTENT, a.getParagraphText());
		vals.put(ParagraphColumns.IMAGEURL, a.getParagraphImgUrl());
		vals.put(ParagraphColumns.IMAGEURLSMALL, a.getParagraphSmallImgUrl());
		vals.put(ParagraphColumns.IMAGEFILEURL, a.getParagraphNote());
		vals.put(ParagraphColumns.UPLOADED, a.isParagraphFlag() ? 1 : 0);  // uploaded flag
		vals.put(ParagraphColumns.SORTNUMBER, a.getParagraphOrder());  // sort number
		return vals;
	}
	
	/**
	 * Returns every paragraph row that shares the article UUID, in whatever order the provider
	 * gives, since no sort order is passed; the SORTNUMBER value read into each paragraph's order
	 * can be used to sort them. Returns null on failure.
	 */
	public static List<ArticleParagraph> getParagraphs(Context context, String articleUuid) {
		Cursor c = null;
		try {
			Uri uri = getParagraphsUri(context);
			String selection = ParagraphColumns.ARTICLE_UUID+"=?";
			String[] selectionArgs = {articleUuid};
			c = context.getContentResolver().query(uri, null, selection, selectionArgs, null);
			List<ArticleParagraph> paras = new ArrayList<ArticleParagraph>(c.getCount());
			while (c.moveToNext()) {
				paras.add(readParagraph(c));
			}
			c.close();
			return paras;
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		} finally {
			if (c != null && c.isClosed() == false) {
				c.close();
			}
		}
	}
}
