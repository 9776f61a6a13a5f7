/*
 * Builds and sends the app's activity requests to the server. Each method joins ServerConfig's
 * base URL with one of the path constants below, fills a JSONObject body, wraps it in an
 * HttpRequest tagged with that path, and hands it to ApiClient along with a parser for the reply.
 * Many list reads come in pairs: a reader that only calls ApiClient.readCache, and a network
 * method that builds its key from the same parts and passes it to executeConditional with a
 * first-page flag. Synchronous methods return the ApiResult, or null when anything inside their
 * try block throws. The load and Async variants pass a Handler and BaseCallback to ApiClient's
 * asynchronous calls instead and return nothing.
 */
package app.api;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.zebra.android.bo.ActivityObjectIntroduceImage;
import com.zebra.android.bo.CityEntity;
import com.zebra.android.bo.CollectionStatus;
import com.zebra.android.bo.DelimitedRecord;
import com.zebra.android.bo.Movement;
import com.zebra.android.bo.MovementAlbumList;
import com.zebra.android.bo.MovementAnswer;
import com.zebra.android.bo.MovementClassListEntry;
import com.zebra.android.bo.MovementInfo;
import com.zebra.android.bo.MovementPageListEntry;
import com.zebra.android.bo.MovementQuestion;
import com.zebra.android.bo.MovementSignUpPageList;
import com.zebra.android.bo.MovementTicket;
import com.zebra.android.bo.MovementTopicEntry;
import com.zebra.android.bo.ShareText;
import com.zebra.android.util.ServerConfig;
import com.zebra.paoyou.R;

import app.http.ApiResult;
import app.http.BaseCallback;
import app.http.HttpRequest;
import app.http.JsonModel;
import app.http.JsonParser;
import app.http.ObjectParser;

import app.util.ArrayUtils;
import app.util.UrlUtils;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static members and holds no per-call state. Methods share nothing beyond the path
 * constants, the two parser fields and the private helpers, so they can be called in any order.
 * Each request string is rebuilt from ServerConfig.getBaseUrl(context) on every call rather than
 * being stored.
 */
public class ActivityApi {
    // 参加过的活动
    private static final String PARTICIPATE_ACTIVITY_LIST_PATH = "/Application/Activity/getParticipateActivityList.do";
    // 活动城市列表
    private static final String ACTIVITY_CITY_LIST_PATH = "/Application/Activity/getActivityCityList.do";
    // 获取活动编号
    private static final String ACTIVITY_NUMBER_CODE_PATH = "/Application/Activity/getActivityNumberCode.do";
    // 获取活动详情
    private static final String ACTIVITY_DETAIL_PATH = "/Application/Activity/getActivityDetail.do";
    // 根据相簿id获得照片列表
    private static final String ALBUM_PHOTO_LIST_PATH = "/Application/Activity/getAlbumPhotoList.do";
    // 活动报名
    private static final String ACTIVITY_SIGN_UP_PATH = "/Application/Activity/getActivitySignUp.do";
	// 取消活动报名
	private static final String ACTIVITY_SIGN_UP_CANCEL_PATH = "/Application/Activity/getActivitySignUpCancel.do";
	// 获取随机分享文本内容
	private static final String RANDOM_SHARE_TEXT_PATH = "/Application/Activity/getRandomShareText.do";
	// 新建活动
	private static final String ADD_ACTIVITY_PATH = "/Application/Activity/getAddActivity.do";
    // 取消活动
	private static final String CANCEL_ACTIVITY_PATH = "/Application/Activity/getCancelActivity.do";
	// 修改活动
	private static final String UPDATE_ACTIVITY_PATH = "/Application/Activity/getUpdateActivity.do";
	// 活动列表
	private static final String ACTIVITY_LIST_PATH = "/Application/Activity/getActivityList.do";
	// 相关活动列表
	private static final String RELATED_ACTIVITY_LIST_PATH = "/Application/Activity/getRelatedActivityList.do";
	// 发布的活动列表
	private static final String RELEASE_ACTIVITY_LIST_PATH = "/Application/Activity/getReleaseActivityList.do";
	// 报名用户列表
	private static final String SIGN_UP_LIST_PATH = "/Application/Activity/getActivitySignUpList.do";
	// 上传活动图片
	private static final String SET_ACTIVITY_IMG_PATH = "/Application/Activity/setActivityImg.do";
	// 圈子有哪些活动列表
	private static final String CIRCLE_ACTIVITY_PATH = "/Application/circle/getCircleActivity.do";
	// 获取 favourite 活动列表
	private static final String FAVOURITE_ACTIVITY_PATH = "/Application/Activity/getFavouriteActivity.do";
	// 获取同城热门
	private static final String CITY_HOT_ACTIVITY_PATH = "/Application/Activity/getCityHotActivity.do";
	// 精选
	private static final String CHOOSE_ACTIVITY_LIST_PATH = "/Application/Activity/chooseActivityList.do";
	// 热门活动召集点
	private static final String HOT_ACTIVITY_PIT_PATH = "/Application/Activity/getHotActivityPit.do";
	// 专题活动
	private static final String TOPIC_ACTIVITY_PATH = "/Application/Activity/getTopicActivity.do";
	// 我的收藏
	private static final String COLLECTED_ACTIVITY_PATH = "/Application/Activity/getCollectedActivity.do";
	// 收藏活动
	private static final String COLLECT_PATH = "/Application/Activity/collect.do";
	// 获取活动报名所需题目
	private static final String ACTIVITY_QUESTIONS_PATH = "/Application/Activity/getActivityQuestions.do";
    // 获取活动类型
    private static final String ACTIVITY_CLASS_PATH = "/Application/Activity/getActivityClass.do";

	/**
	 * Turns a reply object into the value of its "activityId" field. addActivity uses it, so the
	 * result of a create call carries the new activity's id as a string. Per org.json, optString
	 * gives an empty string rather than throwing when the field is missing.
	 */
	public static JsonParser<String> ACTIVITY_ID_PARSER = new JsonParser<String>() {
		@Override
		public String parse(JSONObject jsonObj) throws JSONException {
			return jsonObj.optString("activityId");
		}
	};
	
	/**
	 * The first page of activities the user took part in, read through the cached request with
	 * type 0.
	 */
	public static ApiResult getParticipateActivities(Context context, String userId, int pageSize) {
		// Passing type 0 yields the same key that getParticipateActivityPage builds, because that
		// method also fixes type at 0.
		return getParticipateActivitiesCached(context, userId, 0, pageSize);
	}
	
	/**
	 * Sends nothing. It only looks up the cache entry under the participate-list URL. The key has
	 * no page number, so it can only line up with the entry that the page-request method writes
	 * for its own key.
	 */
	public static ApiResult getParticipateActivitiesCached(Context context, String userId, int type, int pageSize) {
		ApiResult apiResult = null;

        String url = ServerConfig.getBaseUrl(context).concat(PARTICIPATE_ACTIVITY_LIST_PATH);
        // Example key: user "u1", type 0, pageSize 10 gives "u1_0_10".
        String cacheKey = userId + '_' + type + '_' + pageSize;
        
        apiResult = ApiClient.readCache(context, url, MovementPageListEntry.JSON_CREATOR, cacheKey);
        
        return apiResult;
	}
	
	/**
	 * Type 0 keeps the "type" field out of the request body, because
	 * getParticipateActivityPageRequest sends type only when it is positive.
	 */
	public static ApiResult getParticipateActivityPage(Context context, String userId, int thisActivitySize, int newPageNo, int pageSize) {
		return getParticipateActivityPageRequest(context, userId, thisActivitySize, 0, newPageNo, pageSize);
	}

    /**
     * Unlike the other methods here, this one catches Throwable, so even an Error raised while
     * building or executing the request is printed and turns into a null return. The body always
     * carries userId, pageNo, activitySize and pageSize.
     */
    public static ApiResult getParticipateActivityPageRequest(Context context, String userId,
            int thisActivitySize, int type, int newPageNo, int pageSize) {
        ApiResult apiResult = null;
        
        try {
            String url = ServerConfig.getBaseUrl(context).concat(PARTICIPATE_ACTIVITY_LIST_PATH);
            
            JSONObject reqInfoObject = new JSONObject();
            reqInfoObject.put("userId", userId);
            reqInfoObject.put("pageNo", newPageNo);
            reqInfoObject.put("activitySize", thisActivitySize);
            reqInfoObject.put("pageSize", pageSize);
            // Type 0 or a negative type is left out of the body, but it still goes into the cache
            // key. For example, type -1 sends no type field yet is keyed as "u1_-1_10" for user
            // "u1" and page size 10.
            if (type > 0) {
                reqInfoObject.put("type", type);
            }
            
            HttpRequest httpRequest = new HttpRequest(url);
            
            httpRequest.setJson(reqInfoObject);
            // The key is made of userId, type and pageSize.
            // The flag passed on is true only for page 1.
            String cacheKey = userId + '_' + type + '_' + pageSize;
            apiResult = ApiClient.executeConditional(context, httpRequest, MovementPageListEntry.JSON_CREATOR, cacheKey, newPageNo == 1);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        
        return apiResult;
    }
    
	/**
	 * Fetches the city list with an empty JSON body, so the server gets no filters at all.
	 */
	public static ApiResult getActivityCityList(Context context) {
		ApiResult apiResult = null;

		try {
			String url = ServerConfig.getBaseUrl(context).concat(ACTIVITY_CITY_LIST_PATH);
			
			// 创建请求信息对象
			JSONObject reqInfoObject = new JSONObject();
			
			HttpRequest httpRequest = new HttpRequest(url);
			httpRequest.setTag(ACTIVITY_CITY_LIST_PATH);
			
			httpRequest.setJson(reqInfoObject);

			// Passes a null key with the flag set to true. loadActivityCityList hits the same
			// endpoint but uses the key "getActivityCityList", so the two calls do not share a
			// key.
			apiResult = ApiClient.executeConditional(context, httpRequest, CityEntity.PARSER, null, true);

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return apiResult;
	}

	/**
	 * The asynchronous form of the city list. nocache is inverted before it is passed on, so
	 * nocache false becomes true in the option argument.
	 */
	public static void loadActivityCityList(Context context, boolean nocache, Handler handler, BaseCallback callback) {
		try {
			String url = ServerConfig.getBaseUrl(context).concat(ACTIVITY_CITY_LIST_PATH);
			
			// 创建请求信息对象
			JSONObject reqInfoObject = new JSONObject();
			
			HttpRequest httpRequest = new HttpRequest(url);
			httpRequest.setTag(ACTIVITY_CITY_LIST_PATH);
			
			httpRequest.setJson(reqInfoObject);
			// Example: nocache true passes false, and nocache false passes true, in the position
			// after the key string. The last argument is always true here.
			ApiClient.executeAsyncWithOptions(context, httpRequest, CityEntity.PARSER, handler, callback, "getActivityCityList", !nocache, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches activity classes through plain execute with no key. An exception while building the
	 * body is printed, and the method returns null.
	 */
	public static ApiResult getActivityClasses(Context context, int cityId){
        ApiResult apiResult = null;
        try {
            String url = ServerConfig.getBaseUrl(context).concat(ACTIVITY_CLASS_PATH);

            // 创建请求信息对象
            JSONObject reqInfoObject = new JSONObject();
            // Only a cityId of exactly 0 is left out of the body. Negative ids pass the != 0 test
            // and are sent.
            if (cityId != 0) {
                reqInfoObject.put("cityId", cityId);
            }
            HttpRequest httpRequest = new HttpRequest(url);
            httpRequest.setTag(ACTIVITY_CLASS_PATH);
            httpRequest.setJson(reqInfoObject);
            apiResult = ApiClient.execute(context, httpRequest, MovementClassListEntry.JSON_CREATOR);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return apiResult;
    }
	/**
	 * Sends both ids and parses the reply with Movement.JSON_CREATOR. No key or cache flag is
	 * involved.
	 */
	public static ApiResult getActivityNumberCode(Context context, String userId, String activityId){
		ApiResult apiResult = null;
		
		try {
			String url = ServerConfig.getBaseUrl(context).concat(ACTIVITY_NUMBER_CODE_PATH);
			
			// 创建请求信息对象
			JSONObject reqInfoObject = new JSONObject();
			reqInfoObject.put("userId", userId);
			reqInfoObject.put("activityId", activityId);
			
			HttpRequest httpRequest = new HttpRequest(url);
			httpRequest.setTag(ACTIVITY_NUMBER_CODE_PATH);
			
			httpRequest.setJson(reqInfoObject);
			
			apiResult = ApiClient.execute(context, httpRequest, Movement.JSON_CREATOR);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return apiResult;
	}

    /**
     * Reads the detail through the cached request using the same key as getActivityDetail. The
     * userId parameter does not take part in the key.
     */
    public static ApiResult getActivityDetailCached(Context context, String userId, String activityId) {
        ApiResult result = null;
        String url = ServerConfig.getBaseUrl(context).concat(ACTIVITY_DETAIL_PATH);
        // Example: activity "42" gives "getActivityDetail_42", the same string that
        // getActivityDetail and loadActivityDetail build.
        String cacheKey = "getActivityDetail_" + activityId;
        result = ApiClient.readCache(context, url, MovementInfo.JSON_CREATOR, cacheKey);
        return result;
    }
    
	/**
	 * The server field for the activity is "id" here, not "activityId" as in most other bodies.
	 * The reply is parsed into a MovementInfo.
	 */
	public static ApiResult getActivityDetail(Context context, String userId, String activityId) {
		ApiResult apiResult = null;
		
		try {
			String url = ServerConfig.getBaseUrl(context).concat(ACTIVITY_DETAIL_PATH);

			// 创建请求信息对象
			JSONObject reqInfoObject = new JSONObject();

			// TextUtils.isEmpty is true for both null and "", so a request without a user sends
			// only the "id" field.
			if (!TextUtils.isEmpty(userId)) {
				reqInfoObject.put("userId", userId);
			}
			reqInfoObject.put("id", activityId);
			
			HttpRequest httpRequest = new HttpRequest(url);
			httpRequest.setTag(ACTIVITY_DETAIL_PATH);
			
			httpRequest.setJson(reqInfoObject);
			// The flag is always true and the key leaves out userId, so details fetched for
			// different users share one key for the same activity.
			apiResult = ApiClient.executeConditional(context, httpRequest, MovementInfo.JSON_CREATOR, "getActivityDetail_" + activityId, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return apiResult;
	}

	/**
	 * Builds the same body and key as getActivityDetail but runs asynchronously. nocache is
	 * inverted into the option argument, just as in loadActivityCityList.
	 */
	public static void loadActivityDetail(Context context, String userId, String activityId, boolean nocache, Handler handler, BaseCallback callback) {
		try {
			String url = ServerConfig.getBaseUrl(context).concat(ACTIVITY_DETAIL_PATH);

			// 创建请求信息对象
			JSONObject reqInfoObject = new JSONObject();

			if (!TextUtils.isEmpty(userId)) {
				reqInfoObject.put("userId", userId);
			}
			reqInfoObject.put("id", activityId);
			
			HttpRequest httpRequest = new HttpRequest(url);
			httpRequest.setTag(ACTIVITY_DETAIL_PATH);
			
			httpRequest.setJson(reqInfoObject);
			// The key is prefixed so it cannot collide with keys that other methods build from a
			// bare id, such as the circle or related-list keys.
			ApiClient.executeAsyncWithOptions(context, httpRequest, MovementInfo.JSON_CREATOR, handler, callback, "getActivityDetail_" + activityId, !nocache, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Example: album "7" reads "album_7". The key has no page number, so it matches what
     * getAlbumPhotos writes under for page 1.
     */
    public static ApiResult getAlbumPhotoListCached(Context context, String albumId) {
        ApiResult result = null;
        String url = ServerConfig.getBaseUrl(context).concat(ALBUM_PHOTO_LIST_PATH);
        String cacheKey = "album_" + albumId;
        result = ApiClient.readCache(context, url, MovementAlbumList.JSON_CREATOR, cacheKey);
        return result;
    }
    
	/**
	 * Pages the album through pageNo and pageSize. The flag is true only when pageNo is 1, so a
	 * page-2 call still builds the key but passes false.
	 */
	public static ApiResult getAlbumPhotos(Context context, String albumId, int pageNo, int pageSize) {
		ApiResult apiResult = null;
		
		try {
			String url = ServerConfig.getBaseUrl(context).concat(ALBUM_PHOTO_LIST_PATH);
			
			// 创建请求信息对象
			JSONObject reqInfoObject = new JSONObject();
			
			reqInfoObject.put("albumId", albumId);
			reqInfoObject.put("pageNo", pageNo);
			reqInfoObject.put("pageSize", pageSize);
			
			HttpRequest httpRequest = new HttpRequest(url);
			httpRequest.setTag(ALBUM_PHOTO_LIST_PATH);
			
			httpRequest.setJson(reqInfoObject);
			apiResult = ApiClient.executeConditional(context, httpRequest, MovementAlbumList.JSON_CREATOR, 
			        "album_" + albumId, pageNo == 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return apiResult;
	}
	
	/**
	 * The asynchronous album page uses plain executeAsync with no key at all, unlike
	 * getAlbumPhotos, which passes "album_" keys.
	 */
	public static void loadAlbumPhotos(Context context, String albumId, int pageNo, int pageSize, Handler handler, BaseCallback callback) {
		try {
			String url = ServerConfig.getBaseUrl(context).concat(ALBUM_PHOTO_LIST_PATH);
			
			// 创建请求信息对象
			JSONObject reqInfoObject = new JSONObject();
			
			reqInfoObject.put("albumId", albumId);
			reqInfoObject.put("pageNo", pageNo);
			reqInfoObject.put("pageSize", pageSize);
			
			HttpRequest httpRequest = new HttpRequest(url);
			httpRequest.setTag(ALBUM_PHOTO_LIST_PATH);
			
			httpRequest.setJson(reqInfoObject);
			ApiClient.executeAsync(context, httpRequest, MovementAlbumList.JSON_CREATOR, handler, callback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the sign-up body from the count, price and activity. It adds ticket fields, a voucher
	 * flag, an optional phone number and a list of answers. The parser is null and the reply goes
	 * to the callback.
	 */
	public static void signUpActivity(Context context, String userId, int signUpNumber, 
			String activityId, MovementTicket ticket, int paymentPrice, boolean shouldUseVoucher, String phoneNumber, 
	        List<MovementAnswer> answerList, 
			Handler handler, BaseCallback callback){
		try {
			String url = ServerConfig.getBaseUrl(context).concat(ACTIVITY_SIGN_UP_PATH);
			
			// 创建请求信息对象
			JSONObject reqInfoObject = new JSONObject();
			
			reqInfoObject.put("userId", userId);
			reqInfoObject.put("signUpNumber", signUpNumber);
			reqInfoObject.put("activityId", activityId);
			reqInfoObject.put("paymentPrice", paymentPrice);
			// Without a ticket the body holds only userId, signUpNumber, activityId, paymentPrice
			// and useVoucher, plus the optional phone and answers.
			if (ticket != null) {
				reqInfoObject.put("ticketId", ticket.getTicketId());
				reqInfoObject.put("name", ticket.getName());
				reqInfoObject.put("budget", ticket.getBudget());
				reqInfoObject.put("numerCountLimit", ticket.getNumberCountLimit());
				reqInfoObject.put("onlineOrTheLine", ticket.getOnlineOrTheLine());
				reqInfoObject.put("text", ticket.getText());
			}
			// The boolean goes out as the integer 1 or 0, never as a JSON boolean.
			reqInfoObject.put("useVoucher", shouldUseVoucher ? 1 : 0);
			if (!TextUtils.isEmpty(phoneNumber)) {
				// The phone field is named "telnumber" and is skipped for null or empty input.
				reqInfoObject.put("telnumber", phoneNumber);
			}			
			// Each answer becomes an object with "questionId", taken from getAnswerId, and
			// "value". For example, two answers give a two-element answerList. A null or empty
			// list leaves answerList out of the body.
			if (answerList != null && !answerList.isEmpty()) {
			    JSONArray array = new JSONArray();
			    
			    for (MovementAnswer answer : answerList) {
			        JSONObject obj = new JSONObject();
                    obj.put("questionId", answer.getAnswerId());
			        obj.put("value", answer.getAnswerContent());
			        
			        array.put(obj);
			    }
			    
			    reqInfoObject.put("answerList", array);
			}
			
			HttpRequest httpRequest = new HttpRequest(url);
			httpRequest.setTag(ACTIVITY_SIGN_UP_PATH);
			
			httpRequest.setJson(reqInfoObject);

			// A null parser is passed, so no reply model is built here. The caller learns the
			// outcome through the callback.
			ApiClient.executeAsync(context, httpRequest, null, handler, callback);
			
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * Sends userId and activityId to the cancel-sign-up path asynchronously with a null parser. If
	 * building the body throws, the exception is printed and ApiClient is never called.
	 */
	public static void cancelActivitySignUp(Context context, String userId, String activityId, 
			Handler handler, BaseCallback callback) {
		try {
			String url = ServerConfig.getBaseUrl(context).concat(ACTIVITY_SIGN_UP_CANCEL_PATH);

			// 创建请求信息对象
			JSONObject reqInfoObject = new JSONObject();
			
			reqInfoObject.put("userId", userId);
			reqInfoObject.put("activityId", activityId);
			
			HttpRequest httpRequest = new HttpRequest(url);
			httpRequest.setTag(ACTIVITY_SIGN_UP_CANCEL_PATH);
			
			httpRequest.setJson(reqInfoObject);

			ApiClient.executeAsync(context, httpRequest, null, handler, callback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fetches a random share text asynchronously. forceRefresh is passed straight through as an
	 * option, with no inversion.
	 */
	public static void loadRandomShareText(Context context, boolean forceRefresh, Handler handler, BaseCallback callback) {
		try {
			String url = ServerConfig.getBaseUrl(context).concat(RANDOM_SHARE_TEXT_PATH);
			
			// 创建请求信息对象
			JSONObject reqInfoObject = new JSONObject();
			
			HttpRequest httpRequest = new HttpRequest(url);
			httpRequest.setTag(RANDOM_SHARE_TEXT_PATH);
			
			httpRequest.setJson(reqInfoObject);
			
			// The key includes the app's language string, so each language gets its own entry. For
			// example, a language string "en" gives "RANDOMSHARETEXTen".
			String cacheKey = "RANDOMSHARETEXT" + context.getString(R.string.language);
			// "shareContentList" goes in as the tag argument, alongside ShareText.jsonParser.
			ApiClient.executeAsyncWithTagAndOptions(context, httpRequest, ShareText.jsonParser, 
					"shareContentList", handler, callback, cacheKey, forceRefresh, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies every field of a new Movement into the body, whether or not it is set. The exceptions
	 * are the optional circle, currency, image and ticket fields. The result is parsed by
	 * ACTIVITY_ID_PARSER, so it carries the id of the created activity.
	 */
	public static ApiResult addActivity(Context context, String userId, Movement movement) {
		ApiResult apiResult = null;
		
		try {
			String url = ServerConfig.getBaseUrl(context).concat(ADD_ACTIVITY_PATH);
			
			// 创建请求信息对象
			JSONObject reqInfoObject = new JSONObject();
			
			reqInfoObject.put("theme", movement.getTheme());
			// The activity class id is sent under the key "class".
			reqInfoObject.put("class", movement.getActivityClassId());
			reqInfoObject.put("startingTime", movement.getStartingTime());
			reqInfoObject.put("endTime", movement.getEndTime());
			reqInfoObject.put("closeTime", movement.getCloseTime());
			reqInfoObject.put("area", movement.getArea());
			reqInfoObject.put("address", movement.getAddress());
			reqInfoObject.put("longitude", movement.getLongitude());
            reqInfoObject.put("latitude", movement.getLatitude());
			reqInfoObject.put("numerCountLimit", movement.getNumerCountLimit());
            // isShowingMeData is sent as 1 or 0, so the field is always present on creation.
            if (movement.isShowingMeData()) {
                reqInfoObject.put("isShowMeData", 1);
            } else {
                reqInfoObject.put("isShowMeData", 0);
            }
			reqInfoObject.put("userId", userId);
			reqInfoObject.put("introduction", movement.getIntroduction());
            // isBindCircle is sent only together with a circleId. With no circle, both fields are
            // left out.
            if (movement.getCircleId() != null) {
                reqInfoObject.put("circleId", movement.getCircleId());
                reqInfoObject.put("isBindCircle", movement.isBindCircle() ? 1 : 0);
            }
            // A currency type of 0 or below is left out, so the server sees no currencyType at
            // all.
            if (movement.getCurrencyType() > 0) {
                reqInfoObject.put("currencyType", movement.getCurrencyType());
            }
			// 只有当图片地址为网络地址时才写入
			if (!TextUtils.isEmpty(movement.getHomeImgUrl()) && (movement.getHomeImgUrl().startsWith("http://") || movement.getHomeImgUrl().startsWith("https://"))) {
				// A local path such as "/sdcard/a.jpg" fails both prefix checks and is left out of
				// the body.
				reqInfoObject.put("homeImageUrl", movement.getHomeImgUrl());
			}
			// Only remote addresses are joined: local pictures are sent afterwards by
			// UploadMovementService. This is null when the detail image list is null or empty,
			// and "" when no entry is remote. Either way the check below leaves detailImageUrl out.
			String imageUrlsString = buildDetailImageUrls(movement.getIntroductionImgList());
			// 只有当图片地址字符串不为空时才写入
			if (!TextUtils.isEmpty(imageUrlsString)) {
				reqInfoObject.put("detailImageUrl", imageUrlsString);
			}
			// 传图数量：详情图片数量+1
			int imageNumber = movement.getIntroductionImgList() != null 
			        ? movement.getIntroductionImgList().size() + 1 : 1;
			// Example: three detail images give imgNumber 4. A null list gives 1, and so does an
			// empty one, because 0 + 1 is 1.
			reqInfoObject.put("imgNumber", imageNumber);
			
            // 门票
            if (movement.getTickets() != null && !movement.getTickets().isEmpty()) {
                // New tickets are sent without any id field, because none of them exist on the
                // server yet. A null or empty ticket list leaves ticketList out of the body.
                JSONArray ticketArray = new JSONArray();
                for (MovementTicket ticket : movement.getTickets()) {
                    JSONObject json = new JSONObject();
                    
                    json.put("name", ticket.getName());
                    json.put("budget", ticket.getBudget());
                    json.put("numerCountLimit", ticket.getNumberCountLimit());
                    json.put("onlineOrTheLine", ticket.getOnlineOrTheLine());
                    json.put("text", ticket.getText());
                    
                    ticketArray.put(json);
                }
                
                reqInfoObject.put("ticketList", ticketArray);
            }

			HttpRequest httpRequest = new HttpRequest(url);
			httpRequest.setTag(ADD_ACTIVITY_PATH);
			
			httpRequest.setJson(reqInfoObject);
			
			// The only field this parser reads from the reply is "activityId".
			apiResult = ApiClient.execute(context, httpRequest, ACTIVITY_ID_PARSER);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return apiResult;
	}
	
	/**
	 * Sends only what changed between oldMovement and newMovement, along with activityId and
	 * userId. Strings are compared with ArrayUtils.isEqual and the other getters with !=. Budget,
	 * circle, currency and ticket fields follow their own rules, described below. The result comes
	 * from a synchronous execute with a null parser.
	 */
	public static ApiResult updateActivity(Context context, String userId, String activityId, List<String> images,
	        Movement oldMovement, Movement newMovement, List<String> deletedTicketIds) {
		ApiResult apiResult = null;
		
		try {
			String url = ServerConfig.getBaseUrl(context).concat(UPDATE_ACTIVITY_PATH);

			// 创建请求信息对象
			JSONObject reqInfoObject = new JSONObject();
			
			reqInfoObject.put("activityId", activityId);
			reqInfoObject.put("userId", userId);
			// imgIds is sent as the single string that ArrayUtils.join makes from the list. A null
			// or empty list leaves it out.
			if (images != null && !images.isEmpty()) {
			    reqInfoObject.put("imgIds", ArrayUtils.join(images));
			}
			if (!ArrayUtils.isEqual(oldMovement.getTheme(), newMovement.getTheme())) {
				reqInfoObject.put("theme", newMovement.getTheme());
			}
			if (oldMovement.getActivityClassId() != newMovement.getActivityClassId()) {
				reqInfoObject.put("class", newMovement.getActivityClassId());
			}
			if (oldMovement.getStartingTime() != newMovement.getStartingTime()) {
				reqInfoObject.put("startingTime", newMovement.getStartingTime());
			}
			if (oldMovement.getEndTime() != newMovement.getEndTime()) {
				reqInfoObject.put("endTime", newMovement.getEndTime());
			}
			if (oldMovement.getCloseTime() != newMovement.getCloseTime()) {
				reqInfoObject.put("closeTime", newMovement.getCloseTime());
			}
			if (!ArrayUtils.isEqual(oldMovement.getArea(), newMovement.getArea())) {
				reqInfoObject.put("area", newMovement.getArea());
			}
			if (!ArrayUtils.isEqual(oldMovement.getAddress(), newMovement.getAddress())) {
				reqInfoObject.put("address", newMovement.getAddress());
			}
			// 预算总是写入，不判断是否修改过
			reqInfoObject.put("budget", newMovement.getBudget());
			if (oldMovement.getNumerCountLimit() != newMovement.getNumerCountLimit()) {
				reqInfoObject.put("numerCountLimit", newMovement.getNumerCountLimit());
			}
            // getShowMeData is sent as it is returned, whereas addActivity converts
            // isShowingMeData to 1 or 0.
            if (oldMovement.getShowMeData() != newMovement.getShowMeData()) {
                reqInfoObject.put("isShowMeData", newMovement.getShowMeData());
            }
            if (!ArrayUtils.isEqual(oldMovement.getIntroduction(), newMovement.getIntroduction())) {
                reqInfoObject.put("introduction", newMovement.getIntroduction());
            }
            // A null circleId sends circleId as an empty string and no isBindCircle. These circle
            // fields are sent on every update, changed or not.
            if (newMovement.getCircleId() != null){
                reqInfoObject.put("circleId",newMovement.getCircleId());
                reqInfoObject.put("isBindCircle", newMovement.isBindCircle() ? 1 : 0);
            }else{
                reqInfoObject.put("circleId","");
            }
            // currencyType is sent whenever it is positive, even when it equals the old value.
            if (newMovement.getCurrencyType() > 0){
                reqInfoObject.put("currencyType",newMovement.getCurrencyType());
            }
            if (oldMovement.getLongitude() != newMovement.getLongitude()) {
                reqInfoObject.put("longitude", newMovement.getLongitude());
            }
            if (oldMovement.getLatitude() != newMovement.getLatitude()) {
                reqInfoObject.put("latitude", newMovement.getLatitude());
            }
            if (oldMovement.getOnlineOrTheLine() != newMovement.getOnlineOrTheLine()) {
                reqInfoObject.put("onlineOrTheLine", newMovement.getOnlineOrTheLine());
            }
            // 门票
            if ((newMovement.getTickets() != null && !newMovement.getTickets().isEmpty())
                    || (deletedTicketIds != null && !deletedTicketIds.isEmpty())) {
                // The array is built when there are new or edited tickets or any deleted ids. It
                // can still end up empty, which the length check at the end handles.
                JSONArray ticketArray = new JSONArray();
                
                // 新增和修改
                if (newMovement.getTickets() != null && !newMovement.getTickets().isEmpty()) {
                    for (MovementTicket ticket : newMovement.getTickets()) {
                        // A ticket is sent when it has no server id (0 or below) or is marked
                        // changed. Example: ids 0, 7 (unchanged) and 9 (changed) give two entries,
                        // one without an id and one with id 9.
                        if (ticket.getTicketId() <= 0 || ticket.getChanged()) {
                            JSONObject json = new JSONObject();
                            // Only existing tickets carry "id". The server can only tell a new
                            // ticket by this field being absent.
                            if (ticket.getTicketId() > 0) {
                                json.put("id", ticket.getTicketId());
                            }
                            
                            json.put("name", ticket.getName());
                            json.put("budget", ticket.getBudget());
                            json.put("numerCountLimit", ticket.getNumberCountLimit());
                            json.put("onlineOrTheLine", ticket.getOnlineOrTheLine());
                            json.put("text", ticket.getText());
                            // Entries for kept tickets always say isDelete 0, even for new ones.
                            json.put("isDelete", 0);
                            
                            ticketArray.put(json);
                        }
                    }
                }
                
                // 删除
                if (deletedTicketIds != null && !deletedTicketIds.isEmpty()) {
                    // Deleted entries carry only the id string and isDelete 1. No name, budget or
                    // limits are sent for them.
                    for (String deletedTicketId : deletedTicketIds) {
                        JSONObject json = new JSONObject();
                        json.put("id", deletedTicketId);
                        json.put("isDelete", 1);
                        
                        ticketArray.put(json);
                    }
                }
                
                // Example: tickets that are all unchanged and no deletions give an empty array, so
                // ticketList is left out.
                if (ticketArray.length() > 0) {
                    reqInfoObject.put("ticketList", ticketArray);
                }
            }

			HttpRequest httpRequest = new HttpRequest(url);
			httpRequest.setTag(UPDATE_ACTIVITY_PATH);
			
			httpRequest.setJson(reqInfoObject);
			apiResult = ApiClient.execute(context, httpRequest, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return apiResult;
	}
	/**
	 * The asynchronous update compares budget like the other fields instead of always sending it.
	 * It sends no circle, currency or ticket fields, and it takes no list of deleted tickets. It
	 * otherwise builds the same changed-only body as updateActivity.
	 */
	public static void updateActivityAsync(Context context, String userId, String activityId, List<String> images,Movement oldMovement, Movement newMovement,
			Handler handler, BaseCallback callback) {
		try {
			String url = ServerConfig.getBaseUrl(context).concat(UPDATE_ACTIVITY_PATH);

			// 创建请求信息对象
			JSONObject reqInfoObject = new JSONObject();
			
			reqInfoObject.put("activityId", activityId);
			reqInfoObject.put("userId", userId);
            if (images != null && !images.isEmpty()) {
                reqInfoObject.put("imgIds", ArrayUtils.join(images));
            }
            if (!ArrayUtils.isEqual(oldMovement.getTheme(), newMovement.getTheme())) {
                reqInfoObject.put("theme", newMovement.getTheme());
            }
            if (oldMovement.getActivityClassId() != newMovement.getActivityClassId()) {
                reqInfoObject.put("class", newMovement.getActivityClassId());
            }
            if (oldMovement.getStartingTime() != newMovement.getStartingTime()) {
                reqInfoObject.put("startingTime", newMovement.getStartingTime());
            }
            if (oldMovement.getEndTime() != newMovement.getEndTime()) {
                reqInfoObject.put("endTime", newMovement.getEndTime());
            }
            if (oldMovement.getCloseTime() != newMovement.getCloseTime()) {
                reqInfoObject.put("closeTime", newMovement.getCloseTime());
            }
            if (!ArrayUtils.isEqual(oldMovement.getArea(), newMovement.getArea())) {
                reqInfoObject.put("area", newMovement.getArea());
            }
            if (!ArrayUtils.isEqual(oldMovement.getAddress(), newMovement.getAddress())) {
                reqInfoObject.put("address", newMovement.getAddress());
            }
            // Here budget is sent only when it differs, unlike updateActivity, which always sends
            // it.
            if (oldMovement.getBudget() != newMovement.getBudget()) {
                reqInfoObject.put("budget", newMovement.getBudget());
            }
            if (oldMovement.getNumerCountLimit() != newMovement.getNumerCountLimit()) {
                reqInfoObject.put("numerCountLimit", newMovement.getNumerCountLimit());
            }
            if (oldMovement.getShowMeData() != newMovement.getShowMeData()) {
                reqInfoObject.put("isShowMeData", newMovement.getShowMeData());
            }
            if (!ArrayUtils.isEqual(oldMovement.getIntroduction(), newMovement.getIntroduction())) {
                reqInfoObject.put("introduction", newMovement.getIntroduction());
            }
            if (oldMovement.getLongitude() != newMovement.getLongitude()) {
                reqInfoObject.put("longitude", newMovement.getLongitude());
            }
            if (oldMovement.getLatitude() != newMovement.getLatitude()) {
                reqInfoObject.put("latitude", newMovement.getLatitude());
            }
            if (oldMovement.getOnlineOrTheLine() != newMovement.getOnlineOrTheLine()) {
                reqInfoObject.put("onlineOrTheLine", newMovement.getOnlineOrTheLine());
            }

			HttpRequest httpRequest = new HttpRequest(url);
			httpRequest.setTag(UPDATE_ACTIVITY_PATH);
			
			httpRequest.setJson(reqInfoObject);
			ApiClient.executeAsync(context, httpRequest, null, handler, callback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends userId and activityId to the cancel-activity path asynchronously with a null parser.
	 * An exception while building the body is printed and nothing is sent.
	 */
	public static void cancelActivity(Context context, String userId, String activityId, 
			Handler handler, BaseCallback callback) {
		try {
			String url = ServerConfig.getBaseUrl(context).concat(CANCEL_ACTIVITY_PATH);

			// 创建请求信息对象
			JSONObject reqInfoObject = new JSONObject();
			
			reqInfoObject.put("userId", userId);
			reqInfoObject.put("activityId", activityId);
			
			HttpRequest httpRequest = new HttpRequest(url);		
			httpRequest.setTag(CANCEL_ACTIVITY_PATH);
			
			httpRequest.setJson(reqInfoObject);

			ApiClient.executeAsync(context, httpRequest, null, handler, callback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// 获取活动列表
	public static ApiResult getActivityListByCategory(Context context, int categoryId) {
		// Reads only from the cache at the activity-list URL and sends no request.
		String url = ServerConfig.getBaseUrl(context).concat(ACTIVITY_LIST_PATH);
		// Example: category 4 gives "MovmentList_4". Category 0 or below gives "MovmentList", the
		// same key getActivityList builds when it has no class filter.
		String key = categoryId > 0 ? ("MovmentList_" + categoryId) : "MovmentList";
		
		return ApiClient.readCache(context, url, MovementPageListEntry.JSON_CREATOR, key);
	}

	/**
	 * The key depends only on activityClassId. Requests with different areas, users or positions
	 * therefore share one key per class. The flag is true only for page 1.
	 */
	public static ApiResult getActivityList(Context context, String userId, DelimitedRecord currentPosition,
            int activityClassId, int activityAreaId, int pageNo, int thisActivitySize, int pageSize) {
        ApiResult apiResult = null;
        
        try {
            String url = ServerConfig.getBaseUrl(context).concat(ACTIVITY_LIST_PATH);
            
            JSONObject reqInfoObject = new JSONObject();
            
            reqInfoObject.put("userId", userId);
            // The position record's longitude and latitude are sent. Empty parts are skipped one
            // by one.
            if (currentPosition != null) {
                if (!TextUtils.isEmpty(currentPosition.getLongitude())) {
                    reqInfoObject.put("longitude", currentPosition.getLongitude());
                }
                if (!TextUtils.isEmpty(currentPosition.getLatitude())){
                    reqInfoObject.put("latitude", currentPosition.getLatitude());
                }
            }
            
            // Class and area ids of 0 or below are left out of the body, so the server gets no
            // filter for them.
            if (activityClassId > 0) {
                reqInfoObject.put("activityClassId", activityClassId);
            }
			if (activityAreaId > 0) {
				reqInfoObject.put("activityAreaId", activityAreaId);
			}
            // activitySize, pageNo and pageSize are sent on every call, whatever their values.
            reqInfoObject.put("activitySize", thisActivitySize);
            reqInfoObject.put("pageNo", pageNo);
            reqInfoObject.put("pageSize", pageSize);
            
            HttpRequest httpRequest = new HttpRequest(url);
            httpRequest.setTag(ACTIVITY_LIST_PATH);
            
            httpRequest.setJson(reqInfoObject);
            
            String key = activityClassId > 0 ? ("MovmentList_" + activityClassId) : "MovmentList";
            
            // Example: class 0, page 1 passes "MovmentList" with true. The same class on page 2
            // passes false.
            apiResult = ApiClient.executeConditional(context, httpRequest, MovementPageListEntry.JSON_CREATOR, key, pageNo == 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return apiResult;
    }

	/**
	 * Builds the same body as getActivityList but passes a null key and false, so nothing about
	 * this call is tied to a cache entry.
	 */
	public static ApiResult getActivityListNoCache(Context context, String userId, DelimitedRecord currentPosition,
			int activityClassId, int activityAreaId, int pageNo, int thisActivitySize, int pageSize) {
		ApiResult apiResult = null;

		try {
			String url = ServerConfig.getBaseUrl(context).concat(ACTIVITY_LIST_PATH);

			JSONObject reqInfoObject = new JSONObject();

			reqInfoObject.put("userId", userId);
			if (currentPosition != null) {
				if (!TextUtils.isEmpty(currentPosition.getLongitude())) {
					reqInfoObject.put("longitude", currentPosition.getLongitude());
				}
				if (!TextUtils.isEmpty(currentPosition.getLatitude())) {
					reqInfoObject.put("latitude", currentPosition.getLatitude());
				}
			}

			if (activityClassId > 0) {
				reqInfoObject.put("activityClassId", activityClassId);
			}
			if (activityAreaId > 0) {
				reqInfoObject.put("activityAreaId", activityAreaId);
			}
			reqInfoObject.put("activitySize", thisActivitySize);
			reqInfoObject.put("pageNo", pageNo);
			reqInfoObject.put("pageSize", pageSize);

			HttpRequest httpRequest = new HttpRequest(url);
			httpRequest.setTag(ACTIVITY_LIST_PATH);

			httpRequest.setJson(reqInfoObject);

			// null and false are passed even for page 1, unlike getActivityList.
			apiResult = ApiClient.executeConditional(context, httpRequest, MovementPageListEntry.JSON_CREATOR, null, false);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return apiResult;
	}

	/**
	 * The key is the page size plus an optional user suffix. For example, page size 5 and user
	 * "u1" give "5_u1".
	 */
	public static ApiResult getFavouriteActivitiesCached(Context context, String userId, int pageSize) {
        String url = ServerConfig.getBaseUrl(context).concat(FAVOURITE_ACTIVITY_PATH);
        
        String cacheKey = String.valueOf(pageSize);
        if (userId != null) {
            cacheKey += "_" + userId;
        }

        ApiResult apiResult = ApiClient.readCache(context, url, MovementPageListEntry.JSON_CREATOR, cacheKey);

        return apiResult;
    }
    
    /**
     * Pages by lastId rather than page number. lastId 0 marks the first page. A negative lastId
     * leaves the field out of the body, and the first-page flag is then false as well.
     */
    public static ApiResult getFavouriteActivities(Context context, String userId, 
            DelimitedRecord currentPosition, int cityId, long lastId, int pageSize) {
        ApiResult apiResult = null;
        
        try {
            String url = ServerConfig.getBaseUrl(context).concat(FAVOURITE_ACTIVITY_PATH);
            
            JSONObject reqInfoObject = new JSONObject();
            
            // A null userId is left out of the body and also drops the user suffix from the key.
            if (userId != null) {
                reqInfoObject.put("userId", userId);
            }
            if (currentPosition != null) {
                if (!TextUtils.isEmpty(currentPosition.getLongitude())) {
                    reqInfoObject.put("longitude", currentPosition.getLongitude());
                }
                if (!TextUtils.isEmpty(currentPosition.getLatitude())){
                    reqInfoObject.put("latitude", currentPosition.getLatitude());
                }
            }
            if (cityId > 0) {
                reqInfoObject.put("cityId", cityId);
            }
			// Example: lastId 0 sends "lastId": 0 and sets the flag. lastId -1 sends neither.
			if (lastId >= 0) {
				reqInfoObject.put("lastId", lastId);
			}
			reqInfoObject.put("pageSize", pageSize);

            HttpRequest httpRequest = new HttpRequest(url);
            httpRequest.setTag(FAVOURITE_ACTIVITY_PATH);
            
            httpRequest.setJson(reqInfoObject);

			// This key is built from pageSize, which callers also pass to
			// getFavouriteActivitiesCached, so the two keys match.
			String cacheKey = String.valueOf(pageSize);
			if (userId != null) {
				cacheKey += "_" + userId;
			}
            // The key depends only on pageSize and userId, so position and cityId do not change
            // it.
            apiResult = ApiClient.executeConditional(context, httpRequest, MovementPageListEntry.JSON_CREATOR, cacheKey, lastId == 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return apiResult;
    }

	/**
	 * Example: page size 10 with no user reads "10". The same key built for the favourite list
	 * would point to a different entry, because the URL differs.
	 */
	public static ApiResult getCityHotActivitiesCached(Context context, String userId, int pageSize) {
        String url = ServerConfig.getBaseUrl(context).concat(CITY_HOT_ACTIVITY_PATH);
        
        // The key is the page size plus an optional user suffix.
        String cacheKey = String.valueOf(pageSize);
        if (userId != null) {
            cacheKey += "_" + userId;
        }

        ApiResult apiResult = ApiClient.readCache(context, url, MovementPageListEntry.JSON_CREATOR, cacheKey);

        return apiResult;
    }
    
    /**
     * Same shape as getFavouriteActivities: optional user, position and city, with lastId paging
     * and a flag that is true only for lastId 0.
     */
    public static ApiResult getCityHotActivities(Context context, String userId, 
            DelimitedRecord currentPosition, int cityId, long lastId, int pageSize) {
        ApiResult apiResult = null;
        
        try {
            String url = ServerConfig.getBaseUrl(context).concat(CITY_HOT_ACTIVITY_PATH);
            
            JSONObject reqInfoObject = new JSONObject();
            
            if (userId != null) {
                reqInfoObject.put("userId", userId);
            }
            if (currentPosition != null) {
                if (!TextUtils.isEmpty(currentPosition.getLongitude())) {
                    reqInfoObject.put("longitude", currentPosition.getLongitude());
                }
                if (!TextUtils.isEmpty(currentPosition.getLatitude())){
                    reqInfoObject.put("latitude", currentPosition.getLatitude());
                }
            }
            if (cityId > 0) {
                reqInfoObject.put("cityId", cityId);
            }
            
            // A negative lastId leaves the field out. Only lastId 0 sets the first-page flag
            // below.
            if (lastId >= 0) {
                reqInfoObject.put("lastId", lastId);
            }
            reqInfoObject.put("pageSize", pageSize);

            HttpRequest httpRequest = new HttpRequest(url);
            httpRequest.setTag(CITY_HOT_ACTIVITY_PATH);
            
            httpRequest.setJson(reqInfoObject);

            // This key uses pageSize, which callers also pass to getCityHotActivitiesCached.
            String cacheKey = String.valueOf(pageSize);
			if (userId != null) {
				cacheKey += "_" + userId;
			}
            apiResult = ApiClient.executeConditional(context, httpRequest, MovementPageListEntry.JSON_CREATOR, cacheKey, lastId == 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return apiResult;
    }

	/**
	 * Example: class 2, order 1, beginTime 0 and user "u1" read the key "2_1_0_u1". Without a user
	 * the key is "2_1_0".
	 */
	public static ApiResult getChosenActivitiesCached(Context context, String userId, 
	        int activityClassId, int orderId, int beginTimeId) {
        String url = ServerConfig.getBaseUrl(context).concat(CHOOSE_ACTIVITY_LIST_PATH);
        
        String cacheKey = new StringBuilder().append(activityClassId).append('_')
                .append(orderId).append('_').append(beginTimeId).toString();
        if (userId != null) {
            cacheKey += "_" + userId;
        }

        ApiResult apiResult = ApiClient.readCache(context, url, MovementPageListEntry.JSON_CREATOR, cacheKey);

        return apiResult;
    }
    
    /**
     * Every filter, including city, class, order, begin time, currency and price range, is sent
     * only when it is positive, so 0 means no filter. lastId follows the same paging rule as the
     * other lastId lists.
     */
    public static ApiResult chooseActivities(Context context, String userId, 
            DelimitedRecord currentPosition, int cityId, int activityClassId, 
            int orderId, int beginTimeId, int currencyType, int minPrice, int maxPrice, 
            long lastId, int pageSize) {
        ApiResult apiResult = null;
        
        try {
            String url = ServerConfig.getBaseUrl(context).concat(CHOOSE_ACTIVITY_LIST_PATH);
            
            JSONObject reqInfoObject = new JSONObject();
            
            if (userId != null) {
                reqInfoObject.put("userId", userId);
            }
            if (currentPosition != null) {
                if (!TextUtils.isEmpty(currentPosition.getLongitude())) {
                    reqInfoObject.put("longitude", currentPosition.getLongitude());
                }
                if (!TextUtils.isEmpty(currentPosition.getLatitude())){
                    reqInfoObject.put("latitude", currentPosition.getLatitude());
                }
            }
            if (cityId > 0) {
                reqInfoObject.put("cityId", cityId);
            }
            if (activityClassId > 0) {
                reqInfoObject.put("activityClassId", activityClassId);
            }
            if (orderId > 0) {
                reqInfoObject.put("orderId", orderId);
            }
            if (beginTimeId > 0) {
                reqInfoObject.put("beginTimeId", beginTimeId);
            }
            if (currencyType > 0) {
                reqInfoObject.put("currencyType", currencyType);
            }
            if (minPrice > 0) {
                reqInfoObject.put("minPrice", minPrice);
            }
            if (maxPrice > 0) {
                reqInfoObject.put("maxPrice", maxPrice);
            }
            
            if (lastId >= 0) {
                reqInfoObject.put("lastId", lastId);
            }
            reqInfoObject.put("pageSize", pageSize);

            HttpRequest httpRequest = new HttpRequest(url);
            httpRequest.setTag(CHOOSE_ACTIVITY_LIST_PATH);
            
            httpRequest.setJson(reqInfoObject);

            // 只有首页且未带上这些筛选选项时才缓存结果
            String cacheKey = null;
            
            // Example: lastId 0, class 2, order 1, page size 10 and no user give "2_1_10". Setting
            // minPrice to 50 leaves the key null. cityId and position never block or change the
            // key.
            if (lastId == 0 && beginTimeId == 0 && currencyType == 0 && minPrice == 0 && maxPrice == 0) {
                cacheKey = new StringBuilder().append(activityClassId).append('_')
                        .append(orderId).append('_').append(pageSize).toString();
                
                if (userId != null) {
                    cacheKey += "_" + userId;
                }
            }
            
            // The flag simply mirrors whether a key was built, so filtered or later pages pass
            // null and false.
            apiResult = ApiClient.executeConditional(context, httpRequest, MovementPageListEntry.JSON_CREATOR, cacheKey, cacheKey != null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return apiResult;
    }
    
    /**
     * Reads the activity-list URL's cache under the recommended key. Example: page size 5 gives
     * "RECMMENDMOVEMENT_5".
     */
    public static ApiResult getRecommendedActivities(Context context, int pageSize) {
        String url = ServerConfig.getBaseUrl(context).concat(ACTIVITY_LIST_PATH);
        String key = "RECMMENDMOVEMENT" + '_' + pageSize;
        
        return ApiClient.readCache(context, url, MovementPageListEntry.JSON_CREATOR, key);
    }
    /**
     * 获取推荐活动
     */
    public static ApiResult getRecommendedActivityList(Context context, String userId, DelimitedRecord currentPosition,
                                                       int activityAreaId, int pageNo, int pageSize, int activitySize) {
        ApiResult apiResult = null;

        try {
            String url = ServerConfig.getBaseUrl(context).concat(ACTIVITY_LIST_PATH);

            JSONObject reqInfoObject = new JSONObject();

            if (userId != null) {
                reqInfoObject.put("userId", userId);
            }
            if (currentPosition != null) {
                if (!TextUtils.isEmpty(currentPosition.getLongitude())) {
                    reqInfoObject.put("longitude", currentPosition.getLongitude());
                }
                if (!TextUtils.isEmpty(currentPosition.getLatitude())){
                    reqInfoObject.put("latitude", currentPosition.getLatitude());
                }
            }
            if (activityAreaId > 0) {
                reqInfoObject.put("activityAreaId", String.valueOf(activityAreaId));
            }
            // The class id is fixed at 1, and the area id is sent as a string. Both differ from
            // getActivityList, which sends ints only when they are positive.
            reqInfoObject.put("activityClassId", 1);
            reqInfoObject.put("pageNo", pageNo);
            reqInfoObject.put("pageSize", pageSize);
            reqInfoObject.put("activitySize", activitySize);
            HttpRequest httpRequest = new HttpRequest(url);
            httpRequest.setTag(ACTIVITY_LIST_PATH);

            httpRequest.setJson(reqInfoObject);

            String cacheKey =  "RECMMENDMOVEMENT" + '_' + pageSize;

            // The flag depends on the page size, not the page number. Page size 5 passes true on
            // every page with the key "RECMMENDMOVEMENT_5", while any other size passes false.
            apiResult = ApiClient.executeConditional(context, httpRequest, MovementPageListEntry.JSON_CREATOR, cacheKey, pageSize == 5);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return apiResult;
    }
    
    /**
     * Uses the chosen-list URL. Example: category 3 with page size 20 gives "CLASSMOVEMENT3_20".
     */
    public static ApiResult getClassActivitiesCached(Context context, int categoryId, int pageSize) {
        String url = ServerConfig.getBaseUrl(context).concat(CHOOSE_ACTIVITY_LIST_PATH);
        String key = "CLASSMOVEMENT" + categoryId + '_' + pageSize;
        
        return ApiClient.readCache(context, url, MovementPageListEntry.JSON_CREATOR, key);
    }
    
    /**
     * Sends the same optional user, position, city, class and lastId fields as chooseActivities,
     * without the order, time, currency or price filters. cacheFirstPage lets the caller turn off
     * the key even for the first page.
     */
    public static ApiResult getClassActivities(Context context, String userId, 
            DelimitedRecord currentPosition, int cityId, int activityClassId, 
            long lastId, int pageSize, boolean cacheFirstPage) {
        ApiResult apiResult = null;
        
        try {
            String url = ServerConfig.getBaseUrl(context).concat(CHOOSE_ACTIVITY_LIST_PATH);
            
            JSONObject reqInfoObject = new JSONObject();
            
            if (userId != null) {
                reqInfoObject.put("userId", userId);
            }
            if (currentPosition != null) {
                if (!TextUtils.isEmpty(currentPosition.getLongitude())) {
                    reqInfoObject.put("longitude", currentPosition.getLongitude());
                }
                if (!TextUtils.isEmpty(currentPosition.getLatitude())){
                    reqInfoObject.put("latitude", currentPosition.getLatitude());
                }
            }
            if (cityId > 0) {
                reqInfoObject.put("cityId", cityId);
            }
            if (activityClassId > 0) {
                reqInfoObject.put("activityClassId", activityClassId);
            }
            
            if (lastId >= 0) {
                reqInfoObject.put("lastId", lastId);
            }
            reqInfoObject.put("pageSize", pageSize);

            HttpRequest httpRequest = new HttpRequest(url);
            httpRequest.setTag(CHOOSE_ACTIVITY_LIST_PATH);
            
            httpRequest.setJson(reqInfoObject);

            // Example: lastId 0, cacheFirstPage true, class 3 and page size 20 give
            // "CLASSMOVEMENT3_20". Any other lastId, or a false flag, gives null.
            String cacheKey = lastId == 0 && cacheFirstPage ? "CLASSMOVEMENT" + activityClassId + '_' + pageSize : null;
            
            apiResult = ApiClient.executeConditional(context, httpRequest, MovementPageListEntry.JSON_CREATOR, cacheKey, cacheKey != null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return apiResult;
    }
    
    /**
     * The key is "HOTACTIVITYPIT" with "_" and the user id appended when a user is given.
     */
    public static ApiResult getHotActivityPitCached(Context context, String userId) {
        String url = ServerConfig.getBaseUrl(context).concat(HOT_ACTIVITY_PIT_PATH);
        
        String cacheKey = userId != null ? "HOTACTIVITYPIT_" + userId : "HOTACTIVITYPIT";

        ApiResult apiResult = ApiClient.readCache(context, url, MovementTopicEntry.JSON_CREATOR, cacheKey);

        return apiResult;
    }
    
    /**
     * Has no paging fields. The key ignores position and cityId, and the flag is always true.
     */
    public static ApiResult getHotActivityPit(Context context, String userId, 
            DelimitedRecord currentPosition, int cityId) {
        ApiResult apiResult = null;
        
        try {
            String url = ServerConfig.getBaseUrl(context).concat(HOT_ACTIVITY_PIT_PATH);
            
            JSONObject reqInfoObject = new JSONObject();
            
            if (userId != null) {
                reqInfoObject.put("userId", userId);
            }
            if (currentPosition != null) {
                if (!TextUtils.isEmpty(currentPosition.getLongitude())) {
                    reqInfoObject.put("longitude", currentPosition.getLongitude());
                }
                if (!TextUtils.isEmpty(currentPosition.getLatitude())){
                    reqInfoObject.put("latitude", currentPosition.getLatitude());
                }
            }
            if (cityId > 0) {
                reqInfoObject.put("cityId", cityId);
            }

            HttpRequest httpRequest = new HttpRequest(url);
            httpRequest.setTag(HOT_ACTIVITY_PIT_PATH);
            
            httpRequest.setJson(reqInfoObject);

            String cacheKey = userId != null ? "HOTACTIVITYPIT_" + userId : "HOTACTIVITYPIT";
            
            apiResult = ApiClient.executeConditional(context, httpRequest, MovementTopicEntry.JSON_CREATOR, cacheKey, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return apiResult;
    }
    
    /**
     * The key is "TOPIC", or "TOPIC_" plus the user id. Page size and city are not part of it.
     */
    public static ApiResult getTopicActivitiesCached(Context context, String userId) {
        String url = ServerConfig.getBaseUrl(context).concat(TOPIC_ACTIVITY_PATH);
        
        String cacheKey = userId != null ? "TOPIC_" + userId : "TOPIC";

        ApiResult apiResult = ApiClient.readCache(context, url, MovementPageListEntry.JSON_CREATOR, cacheKey);

        return apiResult;
    }
    
    /**
     * Pages by lastId and sets the flag only for lastId 0. The key ignores cityId, position and
     * pageSize.
     */
    public static ApiResult getTopicActivities(Context context, String userId, 
            DelimitedRecord currentPosition, int cityId, long lastId, int pageSize) {
        ApiResult apiResult = null;
        
        try {
            String url = ServerConfig.getBaseUrl(context).concat(TOPIC_ACTIVITY_PATH);
            
            JSONObject reqInfoObject = new JSONObject();
            
            if (userId != null) {
                reqInfoObject.put("userId", userId);
            }
            if (currentPosition != null) {
                if (!TextUtils.isEmpty(currentPosition.getLongitude())) {
                    reqInfoObject.put("longitude", currentPosition.getLongitude());
                }
                if (!TextUtils.isEmpty(currentPosition.getLatitude())){
                    reqInfoObject.put("latitude", currentPosition.getLatitude());
                }
            }
            if (cityId > 0) {
                reqInfoObject.put("cityId", cityId);
            }
            
            if (lastId >= 0) {
                reqInfoObject.put("lastId", lastId);
            }
            reqInfoObject.put("pageSize", pageSize);

            HttpRequest httpRequest = new HttpRequest(url);
            httpRequest.setTag(TOPIC_ACTIVITY_PATH);
            
            httpRequest.setJson(reqInfoObject);

            String cacheKey = userId != null ? "TOPIC_" + userId : "TOPIC";
            
            apiResult = ApiClient.executeConditional(context, httpRequest, MovementPageListEntry.JSON_CREATOR, cacheKey, lastId == 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return apiResult;
    }

    /**
     * The key is "COLLECTION", or "COLLECTION_" plus the user id, matching getCollectedActivities.
     */
    public static ApiResult getCollectedActivitiesCached(Context context, String userId) {
        String url = ServerConfig.getBaseUrl(context).concat(COLLECTED_ACTIVITY_PATH);
        
        String cacheKey = userId != null ? "COLLECTION_" + userId : "COLLECTION";

        ApiResult apiResult = ApiClient.readCache(context, url, MovementPageListEntry.JSON_CREATOR, cacheKey);

        return apiResult;
    }
    
    /**
     * Sends only user and paging fields, with no position or city, and passes the flag only for
     * lastId 0.
     */
    public static ApiResult getCollectedActivities(Context context, String userId, long lastId, int pageSize) {
        ApiResult apiResult = null;
        
        try {
            String url = ServerConfig.getBaseUrl(context).concat(COLLECTED_ACTIVITY_PATH);
            
            JSONObject reqInfoObject = new JSONObject();
            
            if (userId != null) {
                reqInfoObject.put("userId", userId);
            }
            
            if (lastId >= 0) {
                reqInfoObject.put("lastId", lastId);
            }
            reqInfoObject.put("pageSize", pageSize);

            HttpRequest httpRequest = new HttpRequest(url);
            httpRequest.setTag(COLLECTED_ACTIVITY_PATH);
            
            httpRequest.setJson(reqInfoObject);

            String cacheKey = userId != null ? "COLLECTION_" + userId : "COLLECTION";
            
            apiResult = ApiClient.executeConditional(context, httpRequest, MovementPageListEntry.JSON_CREATOR, cacheKey, lastId == 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return apiResult;
    }
    
    /**
     * Takes activityClassId as a string and sends it whenever it is non-empty, even "0". The
     * userId is passed in the argument position where loadActivityCityList passes its key string.
     */
    public static void loadActivityList(Context context, String userId, DelimitedRecord currentPosition,
            String activityClassId, int activityAreaId, int pageNo, int thisActivitySize, int pageSize, boolean useCache,
            Handler handler, BaseCallback callback) {
		try {
			String url = ServerConfig.getBaseUrl(context).concat(ACTIVITY_LIST_PATH);

			JSONObject reqInfoObject = new JSONObject();

			reqInfoObject.put("userId", userId);
			if (currentPosition != null) {
				if (!TextUtils.isEmpty(currentPosition.getLongitude())) {
					reqInfoObject.put("longitude", currentPosition.getLongitude());
				}
				if (!TextUtils.isEmpty(currentPosition.getLatitude())) {
					reqInfoObject.put("latitude", currentPosition.getLatitude());
				}
			}

			if (!TextUtils.isEmpty(activityClassId)) {
                reqInfoObject.put("activityClassId", activityClassId);
            }
			if (activityAreaId > 0) {
				reqInfoObject.put("activityAreaId", activityAreaId);
			}
			reqInfoObject.put("activitySize", thisActivitySize);
			reqInfoObject.put("pageNo", pageNo);
			reqInfoObject.put("pageSize", pageSize);

			HttpRequest httpRequest = new HttpRequest(url);
			httpRequest.setTag(ACTIVITY_LIST_PATH);

			httpRequest.setJson(reqInfoObject);
			
			// Example: useCache true on page 2 gives false. Caching is requested only for a first
			// page.
			boolean cacheResult = useCache && pageNo == 1;
			
			ApiClient.executeAsyncWithOptions(context, httpRequest, MovementPageListEntry.JSON_CREATOR, handler, callback, userId, cacheResult, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


    /**
     * Always sends activityAreaId, even 0, and never sends userId or position. It runs through
     * plain execute with no key.
     */
    public static ApiResult getActivitiesByTheme(Context context, String theme, int pageNo, int activitySize,
			int pageSize, int areaId) {
        ApiResult apiResult = null;
        
        try {
            String url = ServerConfig.getBaseUrl(context).concat(ACTIVITY_LIST_PATH);
            
            JSONObject reqInfoObject = new JSONObject();
            
            reqInfoObject.put("activityTheme", theme);
            reqInfoObject.put("pageNo", pageNo);
			reqInfoObject.put("activityAreaId", areaId);
            reqInfoObject.put("pageSize", pageSize);
            reqInfoObject.put("activitySize", activitySize);
            
            HttpRequest httpRequest = new HttpRequest(url);
            httpRequest.setTag(ACTIVITY_LIST_PATH);
            
            httpRequest.setJson(reqInfoObject);
            
            apiResult = ApiClient.execute(context, httpRequest, MovementPageListEntry.JSON_CREATOR);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return apiResult;
    }
    
    /**
     * The same theme search runs asynchronously. Here the area id is a string that is put into the
     * body as given.
     */
    public static void loadActivitiesByTheme(Context context, String theme, 
			int pageNo, int activitySize, int pageSize, String areaId, Handler handler, BaseCallback callback) {
		try {
			String url = ServerConfig.getBaseUrl(context).concat(ACTIVITY_LIST_PATH);
			
			JSONObject reqInfoObject = new JSONObject();
			
			reqInfoObject.put("activityTheme", theme);
			reqInfoObject.put("pageNo", pageNo);
			reqInfoObject.put("activityAreaId", areaId);
			reqInfoObject.put("pageSize", pageSize);
			reqInfoObject.put("activitySize", activitySize);

			HttpRequest httpRequest = new HttpRequest(url);
			httpRequest.setTag(ACTIVITY_LIST_PATH);
			
			httpRequest.setJson(reqInfoObject);
			
			ApiClient.executeAsync(context, httpRequest, MovementPageListEntry.JSON_CREATOR, handler, callback);
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}

    /**
     * The cache key is the bare userId, the same one getRelatedActivitiesPage passes.
     */
    public static ApiResult getRelatedActivities(Context context, String userId) {
		return ApiClient.readCache(context, ServerConfig.getBaseUrl(context).concat(RELATED_ACTIVITY_LIST_PATH), MovementPageListEntry.JSON_CREATOR, userId);
	}
	
	/**
	 * Sends userId, pageNo and pageSize. The key is the userId, and the flag is true only for page
	 * 1.
	 */
	public static ApiResult getRelatedActivitiesPage(Context context, String userId, int pageNo, int pageSize) {
		ApiResult apiResult = null;
		
		try {
			String url = ServerConfig.getBaseUrl(context).concat(RELATED_ACTIVITY_LIST_PATH);
			
			JSONObject reqInfoObject = new JSONObject();
			
			reqInfoObject.put("userId", userId);
			reqInfoObject.put("pageNo", pageNo);
			reqInfoObject.put("pageSize", pageSize);

			HttpRequest httpRequest = new HttpRequest(url);
			httpRequest.setTag(RELATED_ACTIVITY_LIST_PATH);
			
			httpRequest.setJson(reqInfoObject);
			
			apiResult = ApiClient.executeConditional(context, httpRequest, MovementPageListEntry.JSON_CREATOR, userId, pageNo == 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return apiResult;
	}
	
	/**
	 * The asynchronous related-list call. It passes userId in the key position and lets the caller
	 * turn caching off entirely.
	 */
	public static void loadRelatedActivities(Context context, String userId, 
			int pageNo, int pageSize, boolean cacheResult, Handler handler, BaseCallback callback) {
		try {
			String url = ServerConfig.getBaseUrl(context).concat(RELATED_ACTIVITY_LIST_PATH);
			
			JSONObject reqInfoObject = new JSONObject();
			
			reqInfoObject.put("userId", userId);
			reqInfoObject.put("pageNo", pageNo);
			reqInfoObject.put("pageSize", pageSize);

			HttpRequest httpRequest = new HttpRequest(url);
			httpRequest.setTag(RELATED_ACTIVITY_LIST_PATH);
			
			httpRequest.setJson(reqInfoObject);
			
			// The parameter is overwritten, so a caller's true on page 3 becomes false before it
			// is passed on.
			cacheResult = cacheResult && pageNo == 1;
			
			ApiClient.executeAsyncWithOptions(context, httpRequest, MovementPageListEntry.JSON_CREATOR, handler, callback, userId, cacheResult, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static ApiResult getReleasedActivities(Context context, String userId, int pageSize) {
		// Type 0 yields the same key that getReleasedActivityPage writes, because that method also
		// fixes type at 0.
		return getReleasedActivitiesCachedPage(context, userId, 0, pageSize);
	}
	
	public static ApiResult getReleasedActivitiesCachedPage(Context context, String userId, int type, int pageSize) {
		String url = ServerConfig.getBaseUrl(context).concat(RELEASE_ACTIVITY_LIST_PATH);
		// "RELESAEACTIVITY_" keeps its spelling. This key is built from the type, as the paged
		// request's is.
		String cacheKey = "RELESAEACTIVITY_" + userId + '_' + type + '_' + pageSize;
		
		return ApiClient.readCache(context, url, MovementPageListEntry.JSON_CREATOR, cacheKey);
	}

	public static ApiResult getReleasedActivityPage(Context context, String userId, int thisActivitySize, int newPageNo, int pageSize) {
		return getReleasedActivityPageRequest(context, userId, thisActivitySize, 0, newPageNo, pageSize);
	}
	
	/**
	 * Same body as getParticipateActivityPageRequest, but on the released-list path and with a
	 * "RELESAEACTIVITY_" prefix on the key. Unlike that method, it catches only Exception.
	 */
	public static ApiResult getReleasedActivityPageRequest(Context context, String userId, 
            int thisActivitySize, int type, int newPageNo, int pageSize) {
        ApiResult apiResult = null;
        
        try {
            String url = ServerConfig.getBaseUrl(context).concat(RELEASE_ACTIVITY_LIST_PATH);
            
            JSONObject reqInfoObject = new JSONObject();
            reqInfoObject.put("userId", userId);
            reqInfoObject.put("pageNo", newPageNo);
            reqInfoObject.put("activitySize", thisActivitySize);
            reqInfoObject.put("pageSize", pageSize);
            if (type > 0) {
                reqInfoObject.put("type", type);
            }
            
            HttpRequest httpRequest = new HttpRequest(url);
            httpRequest.setTag(RELEASE_ACTIVITY_LIST_PATH);
            
            httpRequest.setJson(reqInfoObject);
            // Example: user "u1", type 0 and page size 10 give "RELESAEACTIVITY_u1_0_10".
            String cacheKey = "RELESAEACTIVITY_" + userId + '_' + type + '_' + pageSize;
            apiResult = ApiClient.executeConditional(context, httpRequest, MovementPageListEntry.JSON_CREATOR, cacheKey, newPageNo == 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return apiResult;
    }
	
	public static ApiResult getSignUpList(Context context, String activityId) {
		String url = ServerConfig.getBaseUrl(context).concat(SIGN_UP_LIST_PATH);
		// Example: activity "42" gives "SignUpList42", the key that getSignUpListPage builds for
		// page 1.
		String cacheKey = "SignUpList" + activityId;
		
		return ApiClient.readCache(context, url, MovementSignUpPageList.JSON_CREATOR, cacheKey);
	}
	
	public static ApiResult getSignUpListPage(Context context, 
			String activityId, int pageNo, int pageSize) {
		ApiResult apiResult = null;
		
		try {
			String url = ServerConfig.getBaseUrl(context).concat(SIGN_UP_LIST_PATH);

			JSONObject reqInfoObject = new JSONObject();
			
			reqInfoObject.put("activityId", activityId);
			reqInfoObject.put("pageNo", pageNo);
			reqInfoObject.put("pageSize", pageSize);

			HttpRequest httpRequest = new HttpRequest(url);
			httpRequest.setTag(SIGN_UP_LIST_PATH);
			
			httpRequest.setJson(reqInfoObject);
			
			// Pages other than 1 get a null key along with a false flag. Example: page 2 passes
			// null and false.
			String cacheKey = pageNo == 1 ? "SignUpList" + activityId : null;
			apiResult = ApiClient.executeConditional(context, httpRequest, MovementSignUpPageList.JSON_CREATOR, cacheKey, pageNo == 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return apiResult;
	}

    public static ApiResult uploadCoverImage(Context context, String imageFilePath, String activityId,
            int imageNumber) {
        // Type 0 marks the cover image in the upload body.
        return uploadActivityImage(context, 0, imageFilePath, activityId, imageNumber);
    }

    public static void uploadCoverImageAsync(Context context, String imageFilePath, String activityId,
            int imageNumber, Handler handler, BaseCallback callback) {
        uploadActivityImageAsync(context, 0, imageFilePath, activityId, imageNumber, handler, callback);
    }

    public static ApiResult uploadDetailImage(Context context, String imageFilePath, String activityId,
            int imageNumber) {
        // Type 1 marks a detail image in the upload body.
        return uploadActivityImage(context, 1, imageFilePath, activityId, imageNumber);
    }

    public static void uploadDetailImageAsync(Context context, String imageFilePath, String activityId,
            int imageNumber, Handler handler, BaseCallback callback) {
        uploadActivityImageAsync(context, 1, imageFilePath, activityId, imageNumber, handler, callback);
    }

    /**
     * Sends a multipart request that combines the JSON body with the image file. The reply is
     * parsed by IMAGE_PARSER into a MovementPhotoEntry.
     */
    private static ApiResult uploadActivityImage(Context context, int type, String imageFilePath, String activityId,
            int imageNumber) {
        ApiResult apiResult = null;
        
        try {
            String url = ServerConfig.getBaseUrl(context).concat(SET_ACTIVITY_IMG_PATH);
            
            JSONObject reqInfoObject = new JSONObject();
            reqInfoObject.put("type", type);
            reqInfoObject.put("activityId", activityId);
            reqInfoObject.put("imgNumber", imageNumber);

            HttpRequest httpRequest = new HttpRequest(url);
            httpRequest.setTag(SET_ACTIVITY_IMG_PATH);

            // 上传文件
            httpRequest.setJson(reqInfoObject);
            // The file goes in under the part name "icon". A null path makes the File constructor
            // throw NullPointerException, which the catch turns into a null result.
            httpRequest.addFilePart("icon", new File(imageFilePath), null, null);

            apiResult = ApiClient.execute(context, httpRequest, IMAGE_PARSER);
        } catch (Exception e) {
            e.printStackTrace();
        } 
        
        return apiResult;
    }

    /**
     * Builds the same request as uploadActivityImage but sends it asynchronously. On an exception
     * nothing is sent, and this method does not invoke the callback.
     */
    private static void uploadActivityImageAsync(Context context, int type, String imageFilePath, String activityId,
            int imageNumber, Handler handler, BaseCallback callback) {
        try {
            String url = ServerConfig.getBaseUrl(context).concat(SET_ACTIVITY_IMG_PATH);
            
            JSONObject reqInfoObject = new JSONObject();
            reqInfoObject.put("type", type);
            reqInfoObject.put("activityId", activityId);
            reqInfoObject.put("imgNumber", imageNumber);

            HttpRequest httpRequest = new HttpRequest(url);
            httpRequest.setTag(SET_ACTIVITY_IMG_PATH);

            // 上传文件
            httpRequest.setJson(reqInfoObject);
            httpRequest.addFilePart("icon", new File(imageFilePath), null, null);
            ApiClient.executeAsync(context, httpRequest, IMAGE_PARSER, handler, callback);
        } catch (Exception e) {
            e.printStackTrace();
        } 
    }

    /**
     * The methods above read this field only when they are called. Class initialization has
     * assigned it before then, so its position after them does not matter.
     */
    private static ObjectParser IMAGE_PARSER = new ObjectParser() {
        @Override
        public MovementPhotoEntry parse(JSONObject obj) throws JSONException {
            // optString fills in empty strings for any missing "imgId" or "imgUrl", so both fields
            // are never null after parsing.
            MovementPhotoEntry entry = new MovementPhotoEntry();
            
            entry.imageId = obj.optString("imgId");
            entry.imageUrl = obj.optString("imgUrl");
            
            return entry;
        }
    };

    /**
     * Holds the id and URL of an uploaded image as public fields, which IMAGE_PARSER sets
     * directly. toString prints both.
     */
    public static class MovementPhotoEntry implements JsonModel {
        public String imageId;
        public String imageUrl;
        @Override
        public String toString() {
            return "MovementPhotoResutlEntity{" +
                    "imgId='" + imageId + '\'' +
                    ", imgUrl='" + imageUrl + '\'' +
                    '}';
        }
    }
    
    /**
     * Joins the remote detail image URLs with commas and skips the others (UrlUtils.isRemoteUrl).
     * For example, [http://a, /sdcard/b.jpg, http://c] gives "http://a,http://c". A null or empty
     * list gives null, and a list with no remote entries gives "".
     */
    private static String buildDetailImageUrls(List<ActivityObjectIntroduceImage> images) {
        StringBuilder builder = null;
        if (images != null && images.size() > 0) {
            builder = new StringBuilder();
            String imagePath = null;
            for (int i = 0; i < images.size(); i++) {
                imagePath = images.get(i).getImgUrl();
                if (builder.length() == 0) {
                    // 如果builder是空字符串，验证字符串是否合法
                    if (UrlUtils.isRemoteUrl(imagePath)) {
                        builder.append(imagePath);
                    }
                } else if (UrlUtils.isRemoteUrl(imagePath)) {
                    // 如果builder不是空字符串，先加上逗号再追加
                    builder.append(",");
                    builder.append(imagePath);
                }
            }
        }
        
        // The builder stays null only when the list was null or empty. A list with entries but no
        // remote URLs returns "" instead.
        return builder != null ? builder.toString() : null;
    }

    /**
     * The cache key is the bare circleId, the same one getCircleActivitiesPage passes.
     */
    public static ApiResult getCircleActivities(Context context, String circleId) {
        return ApiClient.readCache(context, ServerConfig.getBaseUrl(context).concat(CIRCLE_ACTIVITY_PATH), MovementPageListEntry.JSON_CREATOR, circleId);
    }
    
    public static ApiResult getCircleActivitiesPage(Context context, String circleId, int pageNo, int pageSize) {
		ApiResult apiResult = null;

		try {
			String url = ServerConfig.getBaseUrl(context).concat(CIRCLE_ACTIVITY_PATH);

			JSONObject reqInfoObject = new JSONObject();

			// This body field is spelled "circle_id", unlike the camel-case fields used elsewhere.
			reqInfoObject.put("circle_id", circleId);
			reqInfoObject.put("pageNo", pageNo);
			reqInfoObject.put("pageSize", pageSize);

			HttpRequest httpRequest = new HttpRequest(url);
			httpRequest.setTag(CIRCLE_ACTIVITY_PATH);

			httpRequest.setJson(reqInfoObject);

			// The key is the circleId, and the flag is true only when pageNo is 1.
			apiResult = ApiClient.executeConditional(context, httpRequest, MovementPageListEntry.JSON_CREATOR, circleId, pageNo == 1);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return apiResult;
	}

    /**
     * Passes option through without checking it and parses the reply with CollectionStatus.PARSER.
     * It runs synchronously through plain execute.
     */
    public static ApiResult collectActivity(Context context, String userId, String activityId, int option) {
        ApiResult apiResult = null;
        
        try {
            String url = ServerConfig.getBaseUrl(context).concat(COLLECT_PATH);
            
            JSONObject reqInfoObject = new JSONObject();
            reqInfoObject.put("userId", userId);
            reqInfoObject.put("activityId", activityId);
            reqInfoObject.put("option", option);
            
            HttpRequest httpRequest = new HttpRequest(url);
            httpRequest.setTag(COLLECT_PATH);
            
            httpRequest.setJson(reqInfoObject);

            apiResult = ApiClient.execute(context, httpRequest, CollectionStatus.PARSER);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return apiResult;
    }
    
	public static ApiResult getSignUpQuestions(Context context, int activityId) {
	    ApiResult apiResult = null;

        try {
            String url = ServerConfig.getBaseUrl(context).concat(ACTIVITY_QUESTIONS_PATH);

            // 创建请求信息对象
            JSONObject reqInfoObject = new JSONObject();
            reqInfoObject.put("activityId", activityId);

            HttpRequest httpRequest = new HttpRequest(url);
            httpRequest.setTag(ACTIVITY_QUESTIONS_PATH);

            httpRequest.setJson(reqInfoObject);

            String cacheKey = "signUpQuestionList";
            // The fixed string is passed as the tag argument. It does not include activityId, so
            // every activity's question request passes the same value.
            apiResult = ApiClient.executeWithTag(context, httpRequest, MovementQuestion.JSON_CREATOR, cacheKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
	        
	    return apiResult;
	}
}
