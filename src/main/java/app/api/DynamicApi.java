/*
 * Handles circle dynamics and their replies: listing, posting with an image, deleting, praising,
 * and reading or posting replies. Reads come in pairs. A cache reader (getDynamicList,
 * getDynamicReplyList, getDynamicInfo) builds a key and calls ApiClient's readCache methods with
 * no request body. A network method (getDynamicListPage, getReplyListPage, getDynamicInfoPage)
 * builds the same key string and passes it with its request. Because each pair builds its key the
 * same way, changing one key format means changing its partner. Most bodies use snake_case keys,
 * while the add-dynamic calls use camelCase.
 */
package app.api;

import android.content.Context;
import android.os.Handler;

import com.zebra.android.bo.CircleDynamic;
import com.zebra.android.bo.CircleDynamicReply;
import com.zebra.android.util.ServerConfig;

import java.io.File;

import org.json.JSONObject;

import app.http.ApiResult;
import app.http.BaseCallback;
import app.http.HttpRequest;

public class DynamicApi {
    private final static String DYNAMIC_LIST_PATH = "/Moment/Dynamic/getDynamiclist.do";
    private final static String ADD_DYNAMIC_PATH = "/Moment/Dynamic/addDynamicInfo.do";
	private final static String DEL_DYNAMIC_PATH = "/Moment/Dynamic/delDynamicInfo.do";
	private final static String ADD_PRAISE_PATH = "/Moment/Dynamic/addDynamicPraise.do";
	private final static String DYNAMIC_REPLY_LIST_PATH = "/Moment/Dynamic/getDynamicReplyList.do";
	private final static String ADD_REPLY_PATH = "/Moment/Dynamic/addDynamicReply.do";
	private final static String DEL_REPLY_PATH = "/Moment/Dynamic/delDynamicReply.do";
	private final static String DYNAMIC_INFO_PATH = "/Moment/Dynamic/getDynamicInfoById.do";

	public static ApiResult getDynamicList(Context context, String userId, String circleId) {
		String server = ServerConfig.getBaseUrl(context);
		
		String url = server.concat(DYNAMIC_LIST_PATH);
		
		// A null userId concatenates as the text "null". getDynamicListPage builds its first-page
		// key the same way, so the two match.
		String key = userId + "_" + circleId;
		
		ApiResult result = ApiClient.readCacheWithKey(context, url, CircleDynamic.jsonCreator, "dynamic_list", key);
		
		return result;
	}

	public static ApiResult getDynamicListPage(Context context, String userId,String circleId, int pageNo, int count) {
		ApiResult result = null;
		try {
			String server = ServerConfig.getBaseUrl(context);
			
			String url = server.concat(DYNAMIC_LIST_PATH);
			
			JSONObject j = new JSONObject();
			if (userId != null) {
				// userid is sent only when known. circle_id is put as given, and JSONObject.put
				// drops a null value.
				j.put("userid", userId);
			}
			j.put("circle_id", circleId);
			// A one-based page becomes a zero-based offset. For page 3 and count 20 this gives
			// start_idx 40. Pages 1 and below send no offset.
			if (pageNo > 1) {
				j.put("start_idx", (pageNo - 1) * count );
			}
			j.put("select_count", count);

			
			HttpRequest req = new HttpRequest(url);
			req.setJson(j);
			
			// Only the first page (pageNo 1 or below) gets a key. Later pages pass a null key and
			// false as the last argument, so ApiClient receives the true flag only for page one.
			String key = null;
			
			if (pageNo  <= 1) {
				//首页
				key = userId + "_" + circleId;
			}
			
			result = ApiClient.executeWithTagAndKey(context, req, CircleDynamic.jsonCreator, "dynamic_list", key, key == null ? false : true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	
	
	/**
	 * Blocking upload of one dynamic with its image. photoUuid is sent as "uploadId".
	 */
	public static ApiResult addDynamic(Context context, String userId, String albumid, String circleId,String circleName,
			String description, int photo_count, String photoUuid, File image) {
		ApiResult result = null;
		try {
			String server = ServerConfig.getBaseUrl(context);
			
			String url = server.concat(ADD_DYNAMIC_PATH);
			
			JSONObject j = new JSONObject();
			
			j.put("userId", userId);
			j.put("albumId", albumid);
			j.put("circleId", circleId);
			j.put("circleName", circleName);
			j.put("uploadPhotoTotal", photo_count);
			j.put("uploadId", photoUuid);
			// description is the only field checked for null. The other values are put as given,
			// and any null one is removed by JSONObject.put.
			if(description != null){
				j.put("description", description);
			}
			
			HttpRequest req = new HttpRequest(url);
			req.setJson(j);
			
			// The image goes as the "icon" file part, the same part name the album and article
			// uploads use.
			req.addFilePart("icon", image, null, null);
			
			result = ApiClient.execute(context, req, CircleDynamic.jsonCreator);
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
/**
 * Asynchronous twin of addDynamic with the same body. handler and callback are handed to
 * ApiClient.executeAsync, and an Exception while building the request is only printed.
 */
public static void addDynamicAsync(Context context, String userId, String albumid, String circleId,String circleName,
			String description, int photo_count, String photoUuid, File image, Handler handler, BaseCallback callback) {
		
		try {
			String server = ServerConfig.getBaseUrl(context);
			
			String url = server.concat(ADD_DYNAMIC_PATH);
			
			JSONObject j = new JSONObject();
			
			j.put("userId", userId);
			j.put("albumId", albumid);
			j.put("circleId", circleId);
			j.put("circleName", circleName);
			j.put("uploadPhotoTotal", photo_count);
			j.put("uploadId", photoUuid);
			if(description != null){
				j.put("description", description);
			}
			
			HttpRequest req = new HttpRequest(url);
			req.setJson(j);
			
			req.addFilePart("icon", image, null, null);
			
			ApiClient.executeAsync(context, req, CircleDynamic.jsonCreator, handler, callback);
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	
	
	/**
	 * photoId is an int here, album_id is added only when non-null, and null is passed as the
	 * parser.
	 */
	public static ApiResult deleteDynamic(Context context, String userId,String albumId, String circleId,int photoId) {
		ApiResult result = null;
		try {
			String server = ServerConfig.getBaseUrl(context);
			
			String url = server.concat(DEL_DYNAMIC_PATH);
			
			JSONObject j = new JSONObject();
			
			j.put("userid", userId);
			
			if(albumId != null){
				j.put("album_id", albumId);
			}
			
			
			j.put("circle_id", circleId);
			j.put("photo_id", photoId);
			
			HttpRequest req = new HttpRequest(url);
			req.setJson(j);
			
			result = ApiClient.execute(context, req, null);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
		
	}
	
	public static ApiResult praiseDynamic(Context context, String userId, String circleId,int photoId,boolean add) {
		ApiResult result = null;
		try {
			String server = ServerConfig.getBaseUrl(context);
			
			String url = server.concat(ADD_PRAISE_PATH);
			
			JSONObject j = new JSONObject();
			
			j.put("userid", userId);
			
			j.put("circle_id", circleId);
			
			j.put("photo_id", photoId);
			
			// The boolean becomes praise_flag: add true sends 1 and false sends 0, so one path
			// serves both values.
			int praise_flag = 0;
			
			if(add){
				praise_flag = 1;
			}
			
			j.put("praise_flag", praise_flag);
			
			HttpRequest req = new HttpRequest(url);
			req.setJson(j);
			
			result = ApiClient.execute(context, req, null);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
	/**
	 * The cache key joins userId and photoId with "_". The reply list is parsed with the reply
	 * parser, as in getReplyListPage.
	 */
	public static ApiResult getDynamicReplyList(Context context, String userId,String photoId) {
		String server = ServerConfig.getBaseUrl(context);
		
		String url = server.concat(DYNAMIC_REPLY_LIST_PATH);
		
		String key = userId + "_" + photoId;
		
		ApiResult result = ApiClient.readCacheWithKey(context, url, CircleDynamicReply.jsonCreator, "reply_list", key);
		
		return result;
	}
	
	/**
	 * Unlike getDynamicListPage, every call passes a key and true, and the body has no paging
	 * fields. The int photoId concatenates to the same text as the String photoId in
	 * getDynamicReplyList; for example, user "u1" and photo 42 both give "u1_42".
	 */
	public static ApiResult getReplyListPage(Context context, String userId,int photoId) {
		ApiResult result = null;
		
		try {
			String server = ServerConfig.getBaseUrl(context);
			String url = server.concat(DYNAMIC_REPLY_LIST_PATH);
			
			JSONObject j = new JSONObject();
			
			if(userId != null){
				j.put("userid", userId);
			}
			j.put("photo_id", photoId);
			
			HttpRequest req = new HttpRequest(url);
			req.setJson(j);
			
			String key = userId + "_" + photoId;
			result = ApiClient.executeWithTagAndKey(context, req, CircleDynamicReply.jsonCreator, "reply_list", key,true);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
		
	}
	
	public static ApiResult getDynamicInfo(Context context, String userId,int photoId) {
		String server = ServerConfig.getBaseUrl(context);
		
		String url = server.concat(DYNAMIC_INFO_PATH);
		
		// The "_single" suffix keeps this key distinct from the reply-list key built from the same
		// userId and photoId. Unlike the two list readers, this one calls readCache with no tag.
		String key = userId + "_" + photoId + "_single";
		
		ApiResult result = ApiClient.readCache(context, url, CircleDynamic.jsonCreator, key);
		
		return result;
	}
	
	public static ApiResult getDynamicInfoPage(Context context, String userId,int photoId) {
		ApiResult result = null;
		
		try {
			String server = ServerConfig.getBaseUrl(context);
			String url = server.concat(DYNAMIC_INFO_PATH);
			
			JSONObject j = new JSONObject();
			
			if(userId != null){
				j.put("userid", userId);
			}
			j.put("photo_id", photoId);
			
			HttpRequest req = new HttpRequest(url);
			req.setJson(j);
			
			// Same key as getDynamicInfo, passed to executeConditional with true.
			String key = userId + "_" + photoId + "_single";
			result = ApiClient.executeConditional(context, req, CircleDynamic.jsonCreator, key,true);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
		
	}
	
	public static ApiResult addReply(Context context, String userId,int photoId, String circleId,String circleName,String replyInfo) {
		ApiResult result = null;
		try {
			String server = ServerConfig.getBaseUrl(context);
			
			String url = server.concat(ADD_REPLY_PATH);
			
			JSONObject j = new JSONObject();
			
			// No parser is passed, so the ApiResult comes from ApiClient.execute with a null
			// parser.
			j.put("userid", userId);
			j.put("photo_id", photoId);
			j.put("circle_id", circleId);
			j.put("reply_info", replyInfo);
			j.put("circle_name", circleName);
			
			HttpRequest req = new HttpRequest(url);
			req.setJson(j);
			
			result = ApiClient.execute(context, req, null);
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * reply_id is a String, unlike the int photo_id used elsewhere in this class.
	 */
	public static ApiResult deleteReply(Context context, String userId, String reply_id) {
		ApiResult result = null;
		try {
			String server = ServerConfig.getBaseUrl(context);
			
			String url = server.concat(DEL_REPLY_PATH);
			
			JSONObject j = new JSONObject();
			
			j.put("userid", userId);
			
			j.put("reply_id", reply_id);
			
			HttpRequest req = new HttpRequest(url);
			req.setJson(j);
			
			result = ApiClient.execute(context, req, null);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
