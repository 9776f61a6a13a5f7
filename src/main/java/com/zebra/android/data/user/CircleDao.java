/*
 * Stores and reads circle rows for one user through a content provider, at a per-user child URI of
 * the user provider's authority, and keeps per-user, per-group status values in a private
 * SharedPreferences file. Writes come in two widths: full values cover most columns and set
 * HASFULLMESSAGE to 1, while brief values cover a smaller set used by list syncs and leave the
 * other columns as stored. saveCircle and saveCircleBrief first check whether the circle id
 * exists, then update or insert; syncCircles applies creates, then modifies, then deletes. Every
 * full-row read projects circleColumns and maps each row through readCircle. Most provider calls
 * catch the error, print it and report failure as false or null instead of throwing.
 */
package com.zebra.android.data.user;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.zebra.android.bo.CircleInfo;

import hk.taldazo.common.data.NoteContract;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CircleDao {
	private static final String TAG = CircleDao.class.getSimpleName();

	/**
	 * Bound with the userId by getCirclesByFounder, so it matches circles whose stored founder is
	 * that user.
	 */
	private static final String founderSelection = "FOUNDER=?";
	/**
	 * Takes two arguments in order: the founder id, then the class id as text.
	 */
	private static final String founderClassSelection = "FOUNDER=? AND CIRCLECLASSID=?";

    /**
     * Single-column projection for getCircleIds, which reads the id from column 0.
     */
    private final static String[] circleIdColumns=new String[]{
			"CIRCLEID"
		};

	/**
	 * Projection for every full-row read; readCircle finds each column by name, so the order here
	 * does not matter to it.
	 */
	private final static String[] circleColumns=new String[]{
			"_id",
			"CIRCLEID",
			"CIRCLECODE",
			"NAME",
			"MEMBERCOUNT",
			"CIRCLECLASSID",
			"CIRCLECLASSNAME",
			"UPDATETIME",
			"FOUNDER",
			"FOUNDERNAME",
			"ISACTIVESHARE",
			"ISALLOWADD",
			"ISMESSAGENOTIFY",
			"PORTRAIT_URL",
			"PORTRAIT_THUMBNAIL_URL",
			"MEMBERMAXCOUNT",
			"CIRCLESTATE",
			"ALBUMID",
			"CREATETIME",
			"DESCRIPTION",
			"FEMALEAMOUNT",
			"ISALLOWADDPHOTO",
			"LEVEL",
			"LEVELNAME",
			"LOCATION",
			"MALEAMOUNT",
			"LATITUDE",
			"LONGITUDE",
			"DISTANCE",
			"WEBURL",
			"IS_CIRCLE_VISIBLE",
			"IS_MEMBER_VISIBLE",
			"ALBUM_UPDATE_DATE",
			"ISALLOW_DYNAMIC_NOTIFY",
			"HASFULLMESSAGE"
		};

	/**
	 * Every query and write in this class goes to this URI, so the userId in its path decides
	 * which user's circles are addressed.
	 */
	public static Uri getCircleUri(Context context, String userId){
		return NoteContract.buildChildUri(UserContentProvider.getAuthority(context), userId, "circles");
	}

	/**
	 * Inserts without checking for an existing row; callers that may already hold the circle
	 * should go through saveCircle. Returns true when the provider hands back a non-null row URI,
	 * false on a null URI or any thrown error.
	 */
	public static final boolean insertCircle(Context context, final String userId, final CircleInfo ci){
		boolean rt = false;
		try{
			Uri uri = CircleDao.getCircleUri(context, userId);
			ContentValues values = toFullValues(userId, ci);
			Uri insertedUri = context.getContentResolver().insert(uri, values);
			if (insertedUri != null) {
				rt = true;
			}
		}catch(Throwable ex){
			ex.printStackTrace();
		}
		return rt;
	}

	/**
	 * Updates the row matching CIRCLEID with the full values, then renames the group conversation
	 * so the chat title follows the circle name. The result reports only whether something was
	 * thrown, not how many rows changed, and the rename runs even when no row matched.
	 */
	public static final synchronized boolean updateCircle(Context context, final String userId, final CircleInfo ci) {
		boolean rt=true;
		try{
			Uri uri = CircleDao.getCircleUri(context, userId);

			ContentValues values = toFullValues(userId, ci);

			String where = "CIRCLEID" + " =?";
			String[] whereArgs = { ci.getCircleId() };
			context.getContentResolver().update(uri, values, where, whereArgs);

			// Runs only after the update returned; if the update throws, the conversation keeps
			// its old name.
			ChatMessageStore.renameGroupConversation(context, userId, ci.getCircleId(), ci.getName());
		}catch(Throwable ex){
			rt=false;
			ex.printStackTrace();
		}
		return rt;
	}

	/**
	 * Same as insertCircle but with the smaller brief value set, so columns outside it get the
	 * provider's defaults.
	 */
	public static final boolean insertCircleBrief(Context context, final String userId, final CircleInfo ci){
		boolean rt = false;
		try{
			Uri uri = CircleDao.getCircleUri(context, userId);
			ContentValues values = toBriefValues(userId, ci);
			Uri insertedUri = context.getContentResolver().insert(uri, values);
			if (insertedUri != null) {
				rt = true;
			}
		}catch(Throwable ex){
			ex.printStackTrace();
		}
		return rt;
	}

	/**
	 * Brief counterpart of updateCircle: columns not in toBriefValues, such as DESCRIPTION and
	 * HASFULLMESSAGE, keep their stored values.
	 */
	public static final synchronized boolean updateCircleBrief(Context context, final String userId, final CircleInfo ci) {
		boolean rt=true;
		try{
			Uri uri = CircleDao.getCircleUri(context, userId);

			ContentValues values = toBriefValues(userId, ci);

			String where = "CIRCLEID" + " =?";
			String[] whereArgs1 = { ci.getCircleId() };
			context.getContentResolver().update(uri, values, where, whereArgs1);

			ChatMessageStore.renameGroupConversation(context, userId, ci.getCircleId(), ci.getName());
		}catch(Throwable ex){
			rt=false;
			ex.printStackTrace();
		}
		return rt;
	}

	/**
	 * The class lock is held across the existence check and the write, so no other synchronized
	 * static method of this class runs between them.
	 */
	public synchronized static void saveCircle(Context context, final String userId, final CircleInfo cinfo) {
		// existsCircle returns false on a provider error too, and that case takes the insert
		// branch.
		boolean exists = CircleDao.existsCircle(context, userId, cinfo.getCircleId());
		if(exists){
			CircleDao.updateCircle(context, userId, cinfo);
		}else{
			CircleDao.insertCircle(context, userId, cinfo);
		}
	}

	/**
	 * Not synchronized, unlike saveCircle; otherwise the same check-then-write choice with brief
	 * values.
	 */
	public static void saveCircleBrief(Context context, final String userId, final CircleInfo cinfo) {
		boolean exists = CircleDao.existsCircle(context, userId, cinfo.getCircleId());
		if(exists){
			CircleDao.updateCircleBrief(context, userId, cinfo);
		}else{
			CircleDao.insertCircleBrief(context, userId, cinfo);
		}
	}

	/**
	 * Order matters: creates, then modifies, then deletes, so an id present in both creates and
	 * deletes ends up removed. Null or empty lists are skipped, and each item's failure is printed
	 * inside the called method, so the remaining items still run.
	 */
	public static void syncCircles(Context context, final String userId, List<CircleInfo> creates, List<CircleInfo> modifies, List<String> deletes) {
		if(creates!=null && !creates.isEmpty()){
			// The loop walks a copy, so the caller's list can change during the loop without
			// disturbing the iteration.
			ArrayList<CircleInfo> clone = new ArrayList<CircleInfo>(creates);
			for(CircleInfo cinfo : clone){
				CircleDao.insertCircleBrief(context, userId, cinfo);
			}
		}
		if(modifies!=null && !modifies.isEmpty()){
			ArrayList<CircleInfo> clone = new ArrayList<CircleInfo>(modifies);
			for(CircleInfo cinfo : clone){
				CircleDao.updateCircleBrief(context, userId, cinfo);
			}
		}
		if(deletes!=null && !deletes.isEmpty()){
			// All deletes go to the provider as one batch operation.
			CircleDao.deleteCircles(context, userId, deletes);
		}
	}

	/**
	 * Matches on USERID and NAME; with no sort order, when several circles share a name the first
	 * row the provider returns wins. Returns null when nothing matches or any error occurs,
	 * including a null cursor failing on moveToFirst.
	 */
	public static final CircleInfo findCircleByName(Context context, String userId, String name){
		Cursor cur = null;
		try{
			Uri uri = getCircleUri(context, userId);

			String selection = "USERID=? AND NAME=? ";
			String[] selectionArgs = { userId, name };

			cur = context.getContentResolver().query(uri, circleColumns, selection, selectionArgs, null);
			CircleInfo circle = null;
			// Only the first row is mapped; any other matches are ignored.
			if (cur.moveToFirst()) {
				circle = readCircle(cur);
			}
			return circle;
		}catch(Throwable ex){
			ex.printStackTrace();
			return null;
		}finally{
			// Runs on every exit path, including the early return and the caught error.
			if (cur != null && !cur.isClosed()) {
				cur.close();
			}
		}
	}

	/**
	 * Maps the row the cursor currently points at; the caller must already have moved to a valid
	 * row. Flag columns read as booleans count only the value 1 as true, so a stored 2 gives
	 * false; the other flags are copied as plain ints.
	 */
	private static final CircleInfo readCircle(Cursor cur){
		int columnID= cur.getColumnIndex("_id");
		int columnCircleId = cur.getColumnIndex("CIRCLEID");
		int columnName = cur.getColumnIndex("NAME");
		int columnMemberCount = cur.getColumnIndex("MEMBERCOUNT");
		int columnUpdateTime = cur.getColumnIndex("UPDATETIME");
		int columnCircleType = cur.getColumnIndex("CIRCLECLASSID");
		int columnTypeName = cur.getColumnIndex("CIRCLECLASSNAME");
		int columnIsActiveShare = cur.getColumnIndex("ISACTIVESHARE");
		int columnIsAllowAdd = cur.getColumnIndex("ISALLOWADD");
		int columnNotificationFlag = cur.getColumnIndex("ISMESSAGENOTIFY");
		int columnPortraitThumbnailUrl = cur.getColumnIndex("PORTRAIT_THUMBNAIL_URL");
		int columnMaxCount = cur.getColumnIndex("MEMBERMAXCOUNT");
		int columnPortraitUrl = cur.getColumnIndex("PORTRAIT_URL");

		int columnUserId = cur.getColumnIndex("USERID");
		int columnAlbumId = cur.getColumnIndex("ALBUMID");
		int columnCreatedTime = cur.getColumnIndex("CREATETIME");
		int columnDescription = cur.getColumnIndex("DESCRIPTION");
		int columnFemaleCount = cur.getColumnIndex("FEMALEAMOUNT");
		int columnMaleCount = cur.getColumnIndex("MALEAMOUNT");
		int columnCircleLevel = cur.getColumnIndex("LEVEL");
		int columnLevelName = cur.getColumnIndex("LEVELNAME");
		int columnPhotoPermit = cur.getColumnIndex("ISALLOWADDPHOTO");
		int columnLocationName = cur.getColumnIndex("LOCATION");
		int columnDistance = cur.getColumnIndex("DISTANCE");
		int columnLongitude = cur.getColumnIndex("LONGITUDE");
		int columnLatitude = cur.getColumnIndex("LATITUDE");
		int columnFounderId = cur.getColumnIndex("FOUNDER");
		int columnFounderName = cur.getColumnIndex("FOUNDERNAME");
		int columnWebsite = cur.getColumnIndex("WEBURL");

		int columnCircleVisible = cur.getColumnIndex("IS_CIRCLE_VISIBLE");
		int columnMemberVisible = cur.getColumnIndex("IS_MEMBER_VISIBLE");

		int columnDynamicFlag = cur.getColumnIndex("ISALLOW_DYNAMIC_NOTIFY");

		int columnFullMessage = cur.getColumnIndex("HASFULLMESSAGE");

		String circleId = cur.getString(columnCircleId);

		CircleInfo circle = new CircleInfo();
		circle.setId(cur.getInt(columnID));
		circle.setCircleId(cur.getString(columnCircleId));
		circle.setName(cur.getString(columnName));
		circle.setMemberCount(cur.getInt(columnMemberCount));
		circle.setUpdateTime(cur.getString(columnUpdateTime));
		circle.setCircleType(cur.getInt(columnCircleType));
		circle.setCircleTypeName(cur.getString(columnTypeName));
		circle.setActiveShare(cur.getInt(columnIsActiveShare));
		// Example: ISALLOWADD of 1 gives true, while 0 or any other number gives false.
		circle.setAllowAddMember(cur.getInt(columnIsAllowAdd)==1 ? true : false);
		circle.setNotificationFlag(cur.getInt(columnNotificationFlag));
		circle.setPortraitThumbnailUrl(cur.getString(columnPortraitThumbnailUrl));
		circle.setMaxCount(cur.getInt(columnMaxCount));
		circle.setPortraitUrl(cur.getString(columnPortraitUrl));
		// FOUNDER holds the founder's user id, which isCircleOwnedBy and getCirclesByFounder
		// compare with the userId.
		circle.setFounderId(cur.getString(columnFounderId));

		circle.setAlbumId(cur.getString(columnAlbumId));
		circle.setCreateTime(cur.getString(columnCreatedTime));
		circle.setDescription(cur.getString(columnDescription));
		circle.setFemaleCount(cur.getInt(columnFemaleCount));
		circle.setMaleCount(cur.getInt(columnMaleCount));
		circle.setPhotoPermit(cur.getInt(columnPhotoPermit)==1 ? true : false);
		circle.setLocationName(cur.getString(columnLocationName));
		circle.setLatitude(cur.getDouble(columnLatitude));
		circle.setLongitude(cur.getDouble(columnLongitude));
		circle.setDistance(cur.getString(columnDistance));
		// FOUNDERNAME goes into the userName field, mirroring toFullValues, which writes
		// getUserName back to FOUNDERNAME.
		circle.setUserName(cur.getString(columnFounderName));
		circle.setWebsite(cur.getString(columnWebsite));
		// IS_CIRCLE_VISIBLE is stored on the object as the location-visibility int, the same field
		// toFullValues writes back.
		circle.setLocationVisible(cur.getInt(columnCircleVisible));
		circle.setMemberVisible(cur.getInt(columnMemberVisible)==1 ? true : false);

		circle.setDynamicFlag(cur.getInt(columnDynamicFlag));
		circle.setHasFullMessage(cur.getInt(columnFullMessage)==1 ? true : false);
		return circle;
	}

	/**
	 * Selects by CIRCLEID alone; the user scope comes only from the URI path. Returns the first
	 * matching row, or null when none matches or an error occurs.
	 */
	public static final CircleInfo findCircleById(Context context, String userId, String circleId) {
		Cursor cur = null;
		try{
			Uri uri = getCircleUri(context, userId);

			String selection = "CIRCLEID=? ";
			String[] selectionArgs = { circleId };

			cur = context.getContentResolver().query(uri, circleColumns, selection, selectionArgs, null);
			CircleInfo circle = null;
			if (cur.moveToFirst()) {
				circle = readCircle(cur);
			}
			return circle;
		}catch(Throwable ex){
			ex.printStackTrace();
			return null;
		}finally{
			if(cur!=null && !cur.isClosed()){
				cur.close();
			}
		}
	}

	/**
	 * An empty list gives null, not an empty map, and a null list throws because size() runs
	 * outside the try. One id is delegated to findCircleById; several ids become a single IN
	 * query. Ids with no row are absent from the map, and duplicate ids collapse to one key.
	 */
	public static final Map<String, CircleInfo> findCirclesByIds(Context context, String userId, List<String> circleIds){
		Cursor cur = null;
		int size = circleIds.size();
		if(size==0) return null;
		if(size==1) {
			CircleInfo cinfo = findCircleById(context, userId, circleIds.get(0));
			if(cinfo!=null){
				Map<String, CircleInfo> rt = new HashMap<String, CircleInfo>();
				// The key is the requested id here, while the multi-id path keys by the CIRCLEID
				// read from each row.
				rt.put(circleIds.get(0), cinfo);
				return rt;
			}
		}else{
			try{
				Uri uri = getCircleUri(context, userId);
				StringBuilder sb=new StringBuilder();
				String[] selectionArgs = new String[size];
				// Example: ids [a, b, c] build "CIRCLEID IN (?,?,?)" with arguments [a, b, c].
				sb.append("CIRCLEID").append(" IN (");
				for(int i = 0; i<size;i++){
					if(i>0) sb.append(",");
					sb.append("?");
					// String.valueOf turns a null element into the text "null", which then simply
					// matches no row.
					selectionArgs[i] = String.valueOf(circleIds.get(i));
				}
				sb.append(")");

				cur = context.getContentResolver().query(uri, circleColumns,
						sb.toString(), selectionArgs, null);

				int columnId = cur.getColumnIndex("CIRCLEID");
				// Sized from the row count, which is the most entries the map can hold.
				Map<String, CircleInfo> map = new HashMap<String, CircleInfo>(cur.getCount());
				while (cur.moveToNext()) {
					CircleInfo ci = readCircle(cur);
					map.put(cur.getString(columnId), ci);
				}
				return map;
			}catch(Throwable ex){
				ex.printStackTrace();
			}finally{
				if(cur!=null && !cur.isClosed()){
					cur.close();
				}
			}
		}
		// Reached when the single-id lookup finds nothing or the multi-id query throws.
		return null;
	}

	/**
	 * True only when a row has this circle id and its FOUNDER equals the userId, meaning the user
	 * is the stored founder. A null userId or circleId returns false without querying.
	 */
	public static final boolean isCircleOwnedBy(Context context, String userId, String circleId){
		boolean rt = false;
		Cursor cur = null;
		if(userId == null || circleId==null) return rt;
		try{
			Uri uri = getCircleUri(context, userId);
			String selection="CIRCLEID=? AND FOUNDER=?";
			String[] selectionArgs = new String[]{ circleId, userId };
			// Only the id column is projected because the answer comes from the row count alone.
			cur = context.getContentResolver().query(uri, NoteContract.ID_PROJECTION, selection, selectionArgs, null);
			rt = cur.getCount() > 0;
		}catch(Throwable ex){
			ex.printStackTrace();
		}finally{
			if(cur!=null && !cur.isClosed()){
				cur.close();
			}
		}
		return rt;
	}

	/**
	 * True when at least one row carries the circle id. A failed query, including a null cursor,
	 * yields false, which makes saveCircle and saveCircleBrief insert.
	 */
	public static final boolean existsCircle(Context context, String userId, String circleId) {
		boolean rt = false;
		Cursor cur = null;
		try{
			Uri uri = getCircleUri(context, userId);

			String selection = "CIRCLEID"+"=? ";
			String[] selectionArgs = { circleId };

			cur = context.getContentResolver().query(uri, NoteContract.ID_PROJECTION,
					selection, selectionArgs, null);

			rt = cur.getCount() > 0;
		}catch(Throwable ex){
			ex.printStackTrace();
		}finally{
			if(cur!=null && !cur.isClosed()){
				cur.close();
			}
		}
		return rt;
	}

	/**
	 * Returns every circle row under the user's URI in provider order: an empty list when there
	 * are none and null when the query fails, so callers must tell the two apart.
	 */
	public static List<CircleInfo> getAllCircles(Context context, String userId){
    	
    	Cursor cur = null;
    	try{
			Uri uri = getCircleUri(context, userId);
			
			// No selection or sort order is passed, so all rows come back in whatever order the
			// provider returns.
			cur = context.getContentResolver().query(uri, circleColumns, null, null, null);

			List<CircleInfo> circles = new ArrayList<CircleInfo>(cur.getCount());
			while(cur.moveToNext()){
				CircleInfo circle=readCircle(cur);
				circles.add(circle);
			}
			
			return circles;
    	}catch(Throwable ex){
			ex.printStackTrace();
		}finally{
			if(cur!=null && !cur.isClosed()){
				cur.close();
			}
		}
    	return null;
    }

	/**
	 * Lists circles whose FOUNDER equals the userId, with the same null-on-failure and
	 * empty-when-none rule as getAllCircles.
	 */
	public static List<CircleInfo> getCirclesByFounder(Context context, String userId){

    	Cursor cur = null;
    	try{
			Uri uri = getCircleUri(context, userId);
			
			String[] selectionArgs = new String[]{userId};
			cur = context.getContentResolver().query(uri, circleColumns, founderSelection, selectionArgs, null);

			List<CircleInfo> circles = new ArrayList<CircleInfo>(cur.getCount());
			while(cur.moveToNext()){
				CircleInfo circle=readCircle(cur);
				circles.add(circle);
			}
			
			return circles;
    	}catch(Throwable ex){
			ex.printStackTrace();
		}finally{
			if(cur!=null && !cur.isClosed()){
				cur.close();
			}
		}
    	return null;
    }

	public static List<CircleInfo> getCirclesByFounderAndClass(Context context, String userId, int circleClass){

    	Cursor cur = null;
    	try{
			Uri uri = getCircleUri(context, userId);
			
			// The class id is bound as text, for example 3 becomes "3".
			String[] selectionArgs = new String[]{userId, String.valueOf(circleClass)};
			cur = context.getContentResolver().query(uri, circleColumns, founderClassSelection, selectionArgs, null);

			List<CircleInfo> circles = new ArrayList<CircleInfo>(cur.getCount());
			while(cur.moveToNext()){
				CircleInfo circle=readCircle(cur);
				circles.add(circle);
			}
			
			return circles;
    	}catch(Throwable ex){
			ex.printStackTrace();
		}finally{
			if(cur!=null && !cur.isClosed()){
				cur.close();
			}
		}
    	return null;
    }

	/**
	 * Rows written through toFullValues carry HASFULLMESSAGE 1, and the brief writes never touch
	 * that column, so an existing full row keeps the flag after a brief update.
	 */
	public static List<CircleInfo> getFullMessageCircles(Context context, String userId){

		Cursor cur = null;
		try{
			Uri uri = getCircleUri(context, userId);

			cur = context.getContentResolver().query(uri, circleColumns, "HASFULLMESSAGE=1", null, null);

			List<CircleInfo> circles = new ArrayList<CircleInfo>(cur.getCount());
			while(cur.moveToNext()){
				CircleInfo circle=readCircle(cur);
				circles.add(circle);
			}

			return circles;
		}catch(Throwable ex){
			ex.printStackTrace();
		}finally{
			if(cur!=null && !cur.isClosed()){
				cur.close();
			}
		}
		return null;
	}

    /**
     * <p>
     * 设置活动共享标志
     * 
     * @param context
     * @param userId
     * @param circleId
     * @param activeShare	0:拒绝活动共享	1：进行活动共享
     */
    public static final boolean setActiveShare(Context context, String userId, String circleId, int activeShare){
		// Returns true unless something is thrown; an update that matches no row still counts as
		// success.
		boolean rt = true;
		try{
			Uri uri = getCircleUri(context, userId);
    		ContentValues values = new ContentValues();
        	values.put("ISACTIVESHARE", activeShare);
			context.getContentResolver().update(uri, values, "CIRCLEID=?", new String[]{circleId});
		}catch(Throwable ex){
			rt = false;
			ex.printStackTrace();
		}
		return rt;
    }
    
    /**
     * <p>
     * 设置消息通知标志
     * 
     * @param context
     * @param userId
     * @param circleId
     * @param notify	0:不接收消息	1：接收消息
     */
    public static final boolean setMessageNotify(Context context, String userId, String circleId, int notify){
		// Unlike setActiveShare, an update that changes no row returns false, so an unknown circle
		// id is reported.
		boolean rt = true;
		try{
			Uri uri = getCircleUri(context, userId);
    		ContentValues values = new ContentValues();
        	values.put("ISMESSAGENOTIFY", notify);
			int cnt = context.getContentResolver().update(uri, values, "CIRCLEID=?", new String[]{circleId});
			if (cnt <= 0) {
				rt = false;
			}
		}catch(Throwable ex){
			rt = false;
			ex.printStackTrace();
		}
		return rt;
    }
    
    /**
     * <p>
     * 设置禁止申请加入标志
     *
     * @param context
     * @param userId
     * @param circleId
     * @param isAllowAdd	true：允许加入	false：拒绝加入
     */
    public static final boolean setAllowAdd(Context context, String userId, String circleId, boolean isAllowAdd){
		// Stores the flag as 1 or 0, matching the ==1 test in isAllowAdd and readCircle.
		boolean rt = true;
    	try{
			Uri uri = getCircleUri(context, userId);
    		ContentValues values = new ContentValues();
        	values.put("ISALLOWADD", isAllowAdd?1:0);
			context.getContentResolver().update(uri, values, "CIRCLEID=?", new String[]{circleId});
		}catch(Throwable ex){
			rt = false;
			ex.printStackTrace();
		}
		return rt;
    }
    
    /**
     * True only when the first matching row holds ISALLOWADD equal to 1; no row, another value or
     * a caught error gives false. It catches Exception rather than Throwable, so an Error still
     * propagates.
     */
    public static final boolean isAllowAdd(Context context, String userId, String circleId) {
    	boolean rt = false;
    	Cursor cur = null;
		try{
			String[] projection = { "CIRCLEID",
					"USERID",
					"ISALLOWADD" };

			Uri uri = getCircleUri(context, userId);

			String selection = "CIRCLEID"+"=? ";
			String[] selectionArgs = { circleId };

			cur = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);

			if (cur.moveToFirst()) {
				rt = cur.getInt(cur.getColumnIndex("ISALLOWADD")) == 1;
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			if(cur!=null && !cur.isClosed()){
				cur.close();
			}
		}
		return rt;
	}
    
    /**
     * <p>
     * 删除圈子
     * 
     * @param context
     * @param userId
     * @param circleId
     */
    public static final boolean deleteCircle(Context context, String userId, String circleId){
		// An empty or null userId or circleId returns false without touching the provider.
		// Otherwise the delete must match both CIRCLEID and USERID, and it returns true even when
		// no row was removed.
		boolean rt = true;
		if(TextUtils.isEmpty(userId) || TextUtils.isEmpty(circleId)){
			rt = false;
		}else{
			try{
				Uri uri=getCircleUri(context, userId);
				context.getContentResolver().delete(uri, "CIRCLEID"+"=? AND "+"USERID"+"=?", new String[]{circleId, userId});
			}catch(Throwable ex){
				rt = false;
				ex.printStackTrace();
			}
		}
		return rt;
    }

	/**
	 * Deletes the listed circles in one batch operation with a single selection: one id uses
	 * "CIRCLEID=?", several use IN, for example ["7","9"] gives "CIRCLEID IN (?,?)". An empty
	 * userId or a null or empty list returns false without a provider call.
	 */
	public static final boolean deleteCircles(Context context, String userId, List<String> circleIds){
		boolean rt = true;
		if(TextUtils.isEmpty(userId) || circleIds==null || circleIds.isEmpty()){
			rt = false;
		}else{
			try{
				StringBuilder sb=new StringBuilder();
				String[] selectionArgs = new String[circleIds.size()];
				sb.append("CIRCLEID");
				if(circleIds.size()==1){
					sb.append("=?");
					selectionArgs[0] = String.valueOf(circleIds.get(0));
				}else{
					sb.append(" IN (");
					for (int i = 0; i < circleIds.size(); i++) {
						if(i>0) sb.append(",");
						sb.append("?");
						selectionArgs[i] = String.valueOf(circleIds.get(i));
					}
					sb.append(")");
				}

				ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

				Uri uri = getCircleUri(context, userId);

				ContentProviderOperation op = ContentProviderOperation.newDelete(uri)
						.withSelection(sb.toString(), selectionArgs)
						.build();
				operations.add(op);

				String fullAuthority = UserContentProvider.getAuthority(context);

				// applyBatch is addressed by authority, so the operation's URI has to belong to
				// the same provider authority used to build it.
				context.getContentResolver().applyBatch(fullAuthority, operations);
			}catch(Throwable ex){
				rt = false;
				ex.printStackTrace();
			}
		}
		return rt;
	}

    /**
     * Writes the new name together with UPDATETIME as epoch milliseconds from the device clock.
     * Unlike updateCircle it does not rename the group conversation, and it succeeds even when no
     * row matched.
     */
    public static final boolean setCircleName(Context context, String userId, String circleId, String name){
		boolean rt = true;
		try{
			Uri uri = getCircleUri(context, userId);
    		ContentValues values = new ContentValues();
    		values.put("NAME", name);
    		values.put("UPDATETIME", (new Date()).getTime());
			context.getContentResolver().update(uri, values, "CIRCLEID=?", new String[]{circleId});
		}catch(Throwable ex){
			rt = false;
			ex.printStackTrace();
		}
		return rt;
    }
    
    /**
     * Same pattern as setCircleName: the description plus a fresh millisecond UPDATETIME, with
     * success meaning only that nothing was thrown.
     */
    public static final boolean setCircleDescription(Context context, String userId, String circleId, String desc){
		boolean rt = true;
		try{
			Uri uri = getCircleUri(context, userId);
    		ContentValues values = new ContentValues();
    		values.put("DESCRIPTION", desc);
    		values.put("UPDATETIME", (new Date()).getTime());
			context.getContentResolver().update(uri, values, "CIRCLEID=?", new String[]{circleId});
		}catch(Throwable ex){
			rt = false;
			ex.printStackTrace();
		}
		return rt;
    }
    
    /**
     * Whether portrait is null decides both URL columns: non-null writes portrait and the given
     * thumbnail, and null clears both, whatever thumbnail holds. UPDATETIME changes only when
     * updateDate is non-null, and is then written as the given text.
     */
    public static final boolean setPortrait(Context context, String userId, String circleId, String portrait, String thumbnail, String updateDate) {
    	boolean rt = true;
    	try{
			Uri uri = getCircleUri(context, userId);
    		ContentValues values = new ContentValues();
    		if(portrait!=null){
    			values.put("PORTRAIT_THUMBNAIL_URL", thumbnail);
    		}else{
    			values.putNull("PORTRAIT_THUMBNAIL_URL");
    		}
    		if(portrait!=null){
    			values.put("PORTRAIT_URL", portrait);
    		}else{
    			values.putNull("PORTRAIT_URL");
    		}
    		if(updateDate!=null){
    			values.put("UPDATETIME", updateDate);
    		}
    		
			context.getContentResolver().update(uri, values, "CIRCLEID=?", new String[]{circleId});
		}catch(Throwable ex){
			rt=false;
			ex.printStackTrace();
		}
		return rt;
	}

	/**
	 * Builds the full column set written by insertCircle and updateCircle. Empty strings for
	 * website, description and portrait URLs become SQL NULL, while an empty location name leaves
	 * LOCATION out so an update keeps the stored one. ISACTIVESHARE and ISALLOWADD are never
	 * written, so values set by setActiveShare and setAllowAdd survive a full update.
	 */
	private static ContentValues toFullValues(final String userId, final CircleInfo circleInfo) {
		ContentValues values = new ContentValues();
		values.put("ALBUMID", circleInfo.getAlbumId());
		values.put("CIRCLECLASSID", circleInfo.getCircleType());
		values.put("CIRCLECLASSNAME", circleInfo.getCircleTypeName());
		if(!TextUtils.isEmpty(circleInfo.getWebsite())){
			values.put("WEBURL", circleInfo.getWebsite());
		}else{
			values.putNull("WEBURL");
		}

		values.put("CIRCLEID", circleInfo.getCircleId());
		values.put("NAME", circleInfo.getName());
		values.put("USERID", userId);
		if(!TextUtils.isEmpty(circleInfo.getDescription())){
			values.put("DESCRIPTION", circleInfo.getDescription());
		}else{
			values.putNull("DESCRIPTION");
		}
		values.put("MEMBERCOUNT", circleInfo.getMemberCount());
		values.put("FEMALEAMOUNT", circleInfo.getFemaleCount());
		values.put("MALEAMOUNT", circleInfo.getMaleCount());
		values.put("ISALLOWADDPHOTO", circleInfo.isPhotoPermit()?1:0);
		if(!TextUtils.isEmpty(circleInfo.getLocationName())){
			values.put("LOCATION", circleInfo.getLocationName());
		}

		values.put("LATITUDE", circleInfo.getLatitude());
		values.put("LONGITUDE", circleInfo.getLongitude());
		// Example: a distance of "-1" or "" is stored as NULL, while "1.2" is stored as given.
		if(!TextUtils.isEmpty(circleInfo.getDistance()) && !circleInfo.getDistance().equals("-1")){
			values.put("DISTANCE", circleInfo.getDistance());
		}else{
			values.putNull("DISTANCE");
		}
		values.put("FOUNDERNAME", circleInfo.getUserName());
		values.put("FOUNDER", circleInfo.getFounderId());
		
		values.put("IS_MEMBER_VISIBLE", circleInfo.isMemberVisible()?1:0);
		values.put("IS_CIRCLE_VISIBLE", circleInfo.getLocationVisible());
		values.put("ISMESSAGENOTIFY", circleInfo.getNotificationFlag());
		values.put("ISALLOW_DYNAMIC_NOTIFY", circleInfo.getDynamicFlag());

		if(!TextUtils.isEmpty(circleInfo.getPortraitUrl())){
			values.put("PORTRAIT_URL", circleInfo.getPortraitUrl());
		}else{
			values.putNull("PORTRAIT_URL");
		}
		if(!TextUtils.isEmpty(circleInfo.getPortraitThumbnailUrl())){
			values.put("PORTRAIT_THUMBNAIL_URL", circleInfo.getPortraitThumbnailUrl());
		}else{ 
			values.putNull("PORTRAIT_THUMBNAIL_URL");
		}
		// Always 1 here, which is what getFullMessageCircles selects on.
		values.put("HASFULLMESSAGE", 1);

		return values;
	}

	/**
	 * Builds the narrower set used by the brief insert and update: no description, location,
	 * coordinates, visibility, notify flags or HASFULLMESSAGE, so a brief update leaves those
	 * stored values alone. MEMBERMAXCOUNT is written here but not by toFullValues.
	 */
	private static ContentValues toBriefValues(final String userId, final CircleInfo circleInfo) {
		ContentValues values = new ContentValues();
		values.put("ALBUMID", circleInfo.getAlbumId());
		values.put("CIRCLECLASSID", circleInfo.getCircleType());
		values.put("CIRCLECLASSNAME", circleInfo.getCircleTypeName());

		values.put("CIRCLEID", circleInfo.getCircleId());
		values.put("NAME", circleInfo.getName());
		values.put("USERID", userId);
		values.put("MEMBERCOUNT", circleInfo.getMemberCount());
		values.put("FEMALEAMOUNT", circleInfo.getFemaleCount());
		values.put("MALEAMOUNT", circleInfo.getMaleCount());
		if(!TextUtils.isEmpty(circleInfo.getDistance()) && !circleInfo.getDistance().equals("-1")){
			values.put("DISTANCE", circleInfo.getDistance());
		}else{
			values.putNull("DISTANCE");
		}

		// An empty founder name is left out rather than nulled, so a brief update does not erase a
		// name already stored.
		if(!TextUtils.isEmpty(circleInfo.getUserName())){
			values.put("FOUNDERNAME", circleInfo.getUserName());
		}
		values.put("FOUNDER", circleInfo.getFounderId());

		if(!TextUtils.isEmpty(circleInfo.getPortraitUrl())){
			values.put("PORTRAIT_URL", circleInfo.getPortraitUrl());
		}else{ 
			values.putNull("PORTRAIT_URL");
		}
		if(!TextUtils.isEmpty(circleInfo.getPortraitThumbnailUrl())){
			values.put("PORTRAIT_THUMBNAIL_URL", circleInfo.getPortraitThumbnailUrl());
		}else{ 
			values.putNull("PORTRAIT_THUMBNAIL_URL");
		}

		values.put("MEMBERMAXCOUNT", circleInfo.getMaxCount())	;

		return values;
	}


	/**
	 * <p>
     * 是否允许上传照片
     * <p>
     * 
     * @param context
     * @param userId
     * @param circleId
     * @return
     */    
    public static boolean isAllowAddPhoto(Context context, String userId, String circleId){
    	// Any value above 0 counts as allowed, so a stored 2 gives true here while readCircle's
    	// photoPermit, which tests for 1, gives false. No row, a null cursor or an error gives
    	// false.
    	boolean isAllowed = false;
		String selection = "CIRCLEID" + " = ? ";
		String[] selectionArgs = { circleId };
    	Cursor cur = null;
		try {
			Uri uri = getCircleUri(context, userId);

			cur = context.getContentResolver().query(uri,
					new String[]{"_id", "ISALLOWADDPHOTO"},
					selection, selectionArgs, null);
			
			if (null != cur && cur.getCount() > 0) {
				int col = cur.getColumnIndex("ISALLOWADDPHOTO");
				if (cur.moveToFirst()) {
					isAllowed = (cur.getInt(col) > 0);
				}
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		} finally {
			if (cur != null && !cur.isClosed()) {
				cur.close();
			}
		}
    	return isAllowed;
    }
    
    /**
     * 设置是否允许上传照片
     * 
     * @param context
     * @param userId
     * @param circleId
     * @return
     */    
    public static boolean setAllowAddPhoto(Context context, String userId, String circleId, boolean isAllowedAdd){
    	// Stores 1 or 0 and returns true only when the update changed at least one row; an error
    	// also gives false.
    	boolean isSuccessed = true;
    	
		String selection = "CIRCLEID" + " = ? ";
		String[] selectionArgs = { circleId };
		try {
			Uri uri = getCircleUri(context, userId);

			ContentValues values = new ContentValues();
			values.put("ISALLOWADDPHOTO", isAllowedAdd ? 1 : 0);

			if (context.getContentResolver().update(uri, values, selection, selectionArgs) > 0) {
				isSuccessed = true;
			}
			else{
				isSuccessed = false;
			}
		} catch (Throwable ex) {
			isSuccessed = false;
			ex.printStackTrace();
		}
    	return isSuccessed;
    }
    
    /**
     * <p>
     * 设置动态通知标志
     * 
     * @param context
     * @param userId
     * @param circleId
     * @param dynamicFlag
     */
    public static final boolean setDynamicNotify(Context context, String userId, String circleId, int dynamicFlag){
    	// Sends the single update through applyBatch; the result reports only whether something
    	// was thrown, not whether a row matched.
    	boolean isSuccessed = true;
		try{
			Uri uri = getCircleUri(context, userId);
			
			ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
			ContentValues values = new ContentValues();
        	values.put("ISALLOW_DYNAMIC_NOTIFY", dynamicFlag);
        	
        	ContentProviderOperation CircleOp = ContentProviderOperation.newUpdate(uri)
        			.withValues(values)
        			.withSelection("CIRCLEID=?", new String[]{circleId})
					.build();
        	operations.add(CircleOp);
        	String fullAuthority = UserContentProvider.getAuthority(context);
			context.getContentResolver().applyBatch(fullAuthority, operations);
		}catch(Throwable ex){
			isSuccessed = false;
			ex.printStackTrace();
		}
		return isSuccessed;
    }
    
    /**
     * <p>
     * 设置圈子可见性
     * 
     * @param context
     * @param userId
     * @param circleId
     * @param visibility
     * @return
     */    
    public static boolean setCircleVisibility(Context context, String userId, String circleId, String visibilityColoumnName, int visibility){
    	// Only the two named visibility columns are accepted; any other column name puts nothing
    	// into values, and the result then rests on how the provider handles an empty update. True
    	// only when at least one row was updated.
    	boolean isSuccessed = true;
    	String selectionArgs[] = {circleId};
    	try {
    		Uri uri = getCircleUri(context, userId);

			ContentValues values = new ContentValues();
			if("IS_CIRCLE_VISIBLE".equals(visibilityColoumnName)){
				values.put("IS_CIRCLE_VISIBLE", visibility);
			}
			else if("IS_MEMBER_VISIBLE".equals(visibilityColoumnName)){
				values.put("IS_MEMBER_VISIBLE", visibility);
			}

			if (context.getContentResolver().update(uri, values, "CIRCLEID" + " = ? ", selectionArgs) > 0) {
				isSuccessed = true;
			}
			else{
				isSuccessed = false;
			}
		} catch (Throwable ex) {
			isSuccessed = false;
			ex.printStackTrace();
		}
    	return isSuccessed;
	}

    /**
     * Returns the circle ids in provider order, or null on failure. The URI is built before the
     * try, so an error there is thrown to the caller rather than caught.
     */
    public static List<String> getCircleIds(Context context, String userId){
    	Uri uri = getCircleUri(context, userId);
    	
		Cursor cur = null;
    	try{
			cur = context.getContentResolver().query(uri, circleIdColumns, null, null, null);

			List<String> circles = new ArrayList<String>(cur.getCount());
			while(cur.moveToNext()){
				circles.add(cur.getString(0));
			}
			
			return circles;
    	}catch(Throwable ex){
			ex.printStackTrace();
		}finally{
			if(cur!=null && !cur.isClosed()){
				cur.close();
			}
		}
    	return null;
	}

    /**
     * 保存圈加群的状态
     * */
    public static synchronized void saveCircleSetting(Context context,String userId,String groupID,int status,long startDate) {
    	// Status and date are keyed by simple concatenation, for example userId "u1" and groupID
    	// "g2" give "u1g2" and "u1g2date". An empty userId or groupID makes the call a no-op.
    	if(TextUtils.isEmpty(userId) || TextUtils.isEmpty(groupID)) return ;
		CirclePrefs prefs = new CirclePrefs(context);
		// The status is saved as decimal text, which getCircleSetting parses back.
		prefs.put(userId+groupID, String.valueOf(status));
		// Passing -1 for startDate updates the status but keeps any date saved earlier, so a later
		// expiry check still compares against that older date.
		if(startDate != -1L)
			prefs.put(userId+groupID+"date", String.valueOf(startDate));
    }
    
    /**
     * Removes only the status key; the date key stays, so a later save with startDate -1 pairs the
     * new status with that older date.
     */
    public static void removeCircleSetting(Context context,String userId,String groupID){
    	if(TextUtils.isEmpty(userId) || TextUtils.isEmpty(groupID)) return ;
		CirclePrefs prefs = new CirclePrefs(context);
		prefs.remove(userId+groupID);
    }
    
    /**
     * Clears the status when no date is saved, when either date is 0 or less, or when the saved
     * date is not after startDate. Example: saved 1000 with startDate 2000 clears; saved 3000 with
     * startDate 2000 keeps it. The date key itself is never removed here.
     */
    public static  void expireCircleSetting(Context context,String userId,String groupID,long startDate){
    	if(TextUtils.isEmpty(userId) || TextUtils.isEmpty(groupID)) return ;
		CirclePrefs prefs = new CirclePrefs(context);
		String dateStr = prefs.get(userId+groupID+"date");
		long date = -1;
		// A saved date that is not a number makes parseLong throw, and nothing here catches it.
		if(!TextUtils.isEmpty(dateStr))
			date = Long.parseLong(dateStr);
		boolean clear = (date <= 0 || startDate<=0 );
		if(!clear){
			Date cDate = new Date(date);
			// Comparing the two Date objects gives the same order as comparing the millisecond
			// values directly.
			Date sDate = new Date(startDate);
			clear = cDate.compareTo(sDate)<=0;//cirdate<request date
		}
		if(clear)
			prefs.remove(userId+groupID);
    }
    
    
    /**
     * 获取圈子共享设置状态，未设置时返回-1
     */
    public static int getCircleSetting(Context context,String userId,String groupID) {
    	// An empty userId or groupID also returns -1 without reading preferences. A stored "2"
    	// returns 2, while non-numeric text would make parseInt throw to the caller.
    	int state = -1;
    	if(TextUtils.isEmpty(userId) || TextUtils.isEmpty(groupID)) return state;
		CirclePrefs prefs = new CirclePrefs(context);
		String str = prefs.get(userId+groupID);
		if(!TextUtils.isEmpty(str))
			state = Integer.parseInt(str);
		return state;
	}
    
    /**
     * 圈子本地Prefs
     */
    private static class CirclePrefs {
    	private final String pName = "circledata";
    	protected final SharedPreferences prefs;
    	public CirclePrefs(Context context) {
    		// MODE_PRIVATE, so only this app can read the file.
    		prefs = context.getSharedPreferences(pName, Context.MODE_PRIVATE);
    	}
    
    	public boolean put(String key, String value) {
    		// commit returns whether the write reached storage, but the outer methods ignore that
    		// result.
    		return prefs.edit().putString(key, value).commit();
    	}
    	
    	public boolean remove(String key) {
    		return prefs.edit().remove(key).commit();
    	}
    	
    	public String get(String key) {
    		// Returns null for a missing key, which the callers check with TextUtils.isEmpty
    		// before parsing.
    		return prefs.getString(key, null);
    	}
    }
}
