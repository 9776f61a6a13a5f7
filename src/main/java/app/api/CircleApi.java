/*
 * Wraps the server's circle and group-conversation endpoints as static calls. Each request method
 * appends a fixed path to the base URL from ServerConfig, fills a JSONObject body from its
 * arguments and wraps it in an HttpRequest. It hands that request to ApiClient with a parser such
 * as CircleInfo.jsonCreator and returns the ApiResult, or null when it catches an exception, which
 * it only prints. The circle-list queries come as a cache reader, a blocking fetch and an async
 * fetch that pass the same URL and result tag, and the fetches pass a fresh flag that the paged
 * ones allow only for page 1. The class holds no mutable state: its fields are constant strings
 * and CIRCLE_INFO_PARSER, which has no fields.
 */
package app.api;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.zebra.android.bo.AppIcon;
import com.zebra.android.bo.CategoryInfo;
import com.zebra.android.bo.CircleInfo;
import com.zebra.android.bo.CircleLabel;
import com.zebra.android.bo.CircleMember;
import com.zebra.android.bo.CircleMemberPageListEntry;
import com.zebra.android.bo.CircleType;
import com.zebra.android.bo.DelimitedRecord;
import com.zebra.android.bo.User;
import com.zebra.android.util.ServerConfig;

import app.http.ApiResult;
import app.http.BaseCallback;
import app.http.HttpRequest;
import app.http.JsonModel;
import app.http.ObjectParser;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CircleApi {

	/**
	 * Package-private operation and visibility names, readable by other classes in app.api as well
	 * as this one.
	 */
	static final String OPER_ADD = "add";
	static final String OPER_DELETE = "delete";
	static final String OPER_UPDATE = "update";
	static final String OPER_QUERY = "query";
	static final String VISIBILITY_PRIVATE = "private";
	// 获取用户所在圈子列表信息
	private static final String CIRCLE_LIST_BY_USER_URL = "/Application/circle/getcirclelistbyuser.do";
	// 获取指定圈子详细信息
	private static final String CIRCLE_INFO_URL = "/Application/circle/getcircleinfo.do";
	// 获取用户附近圈子列表信息
	private static final String NEARBY_CIRCLES_URL = "/Application/circle/getnearby.do";
	// 获取推荐圈子列表信息
	private static final String RECOMMENDED_CIRCLES_URL = "/Application/circle/getrecommendedcircle.do";
	// 搜索圈子，获取符合条件的圈子列表信息
	private static final String SEARCH_CIRCLE_URL = "/Application/circle/searchcircle.do";
	// 设置圈子相关信息
	private static final String SET_CIRCLE_INFO_URL = "/Application/circle/setcircleinfo.do";
	// 用户设置圈子是否接受消息通知及是否创建动态信息
	private static final String SET_CIRCLE_NOTIFICATION_URL = "/Application/circle/setcirclenotification.do";
	// 创建圈子
	private static final String CREATE_CIRCLE_URL = "/Application/circle/createcircle.do";
	// 圈子类型
	private static final String CIRCLE_TYPE_URL = "/Application/circle/getcircletype.do";
	// 圈子标签
	private static final String CIRCLE_LABEL_URL = "/Application/circle/getcirclelable.do";
	// 获取用户所加入的圈子信息
	private static final String CIRCLE_LIST_BY_USER_PATH = "/Application/circle/getcirclelistbyuser.do";
	// 获取推荐圈子标签
	private static final String RECOMMENDED_LABEL_URL = "/Application/circle/getrecommendedlabel.do";
	// 举报圈子
	private static final String REPORT_CIRCLE_URL = "/Application/circle/reportcircle.do";
	// 申请加入圈子
	private static final String APPLY_ADD_CIRCLE_URL = "/Application/circle/applyaddcircle.do";
	// 获取圈子成员
	private static final String CIRCLE_MEMBER_URL = "/Application/circle/getCircleMember.do";
	// 添加群成员
	private static final String ADD_GROUP_MEMBER_URL = "/Application/social/confgroup/addgroupmember.do";
	// 用户加入圈子（多个）
	private static final String ADD_GROUP_MEMBER_LIST_URL = "/Application/social/confgroup/addgroupmemberList.do";
	// 退出圈子
	private static final String GROUP_QUIT_URL = "/Application/social/confgroup/groupquit.do";
	// 会话群组操作
	private static final String CONF_GROUP_URL = "/Application/social/confgroup/confgroup.do";
	// 设置会话群组图标
	private static final String SET_GROUP_ICON_URL ="/Application/social/confgroup/setgroupicon.do";


	/**
	 * Reply parser for createCircle; it keeps no state, so the one shared instance serves every
	 * call.
	 */
	private static final ObjectParser CIRCLE_INFO_PARSER = new ObjectParser() {

		@Override
		public Object parse(JSONObject json) throws JSONException {
			return parseCircleData(json);
		}

		// Unwraps the nested circle object before parsing. A reply {"circle_data":{...}} yields a
		// CircleInfo built from the inner object, while a reply without that key yields null
		// rather than an exception.
		public JsonModel parseCircleData(JSONObject json) throws JSONException {
			JsonModel result = null;
			if (json.has("circle_data")) {
				json = json.getJSONObject("circle_data");
				// The cast holds because CircleInfo.jsonCreator returns the model type here; a
				// non-JsonModel return would throw ClassCastException up through parse.
				result = (JsonModel) CircleInfo.jsonCreator.parse(json);
			}

			return result;
		}

	};

	/**
	 * Return search result from cache.
	 * 
	 * @param context
	 *            caller context.
	 * @param circleType
	 *            circle type.
	 * @return result.
	 */
	public static ApiResult searchCircleCached(Context context, int circleType) {
		// Cache-only read; no request is sent and there is no try block, so an exception from
		// ServerConfig or ApiClient reaches the caller.
		ApiResult result = null;

		String url = ServerConfig.getServerUrl(context);
		url += SEARCH_CIRCLE_URL;

		// The key depends only on the type, so circleType 3 gives "CIRCLE_3" whatever page or
		// location was used.
		String key = "CIRCLE_" + circleType;

		// Uses the same URL, "circlelist" tag and key that searchCircles and searchCirclesAsync
		// pass to ApiClient, which is what ties this reader to them.
		result = ApiClient.readCacheWithKey(context, url,
				CircleInfo.jsonCreator, "circlelist", key);

		return result;
	}

	/**
	 * Search circles from server.
	 * 
	 * @param context
	 *            caller context.
	 * @param userid
	 * @param circleType
	 * @param coord
	 * @param pageNo
	 * @param pageSize
	 * @return
	 */
	public static ApiResult searchCircles(Context context, String userid,
			int circleType, DelimitedRecord coord, int pageNo, int pageSize) {
		// Stays null when any step in the try block throws, so callers must check for null before
		// reading the result.
		ApiResult result = null;

		try {
			String url = ServerConfig.getServerUrl(context);
			url += SEARCH_CIRCLE_URL;

			JSONObject jparams = new JSONObject();
			// A null user id leaves the field out entirely instead of sending an empty value.
			if (userid != null) {
				jparams.put("userid", userid);
			}
			if (coord != null) {
				// The latitude and longitude are each sent only when non-null, so a record with
				// only one side set produces a request with one coordinate.
				if (coord.getLatitude() != null) {
					jparams.put("latitude", coord.getLatitude());
				}
				if (coord.getLongitude() != null) {
					jparams.put("longitude", coord.getLongitude());
				}
			}

			// The type filter is sent only for positive values, so 0 or a negative type sends no
			// circle_type and the search is not narrowed by type.
			if (circleType > 0) {
				jparams.put("circle_type", String.valueOf(circleType));
			}
			// Paging values go out as decimal strings, for example page 2 of size 20 becomes "2"
			// and "20".
			jparams.put("pagenumber", String.valueOf(pageNo));
			jparams.put("pagesize", String.valueOf(pageSize));

			// Pack it as http request.
			HttpRequest request = new HttpRequest(url);
			request.setJson(jparams);
			// Execute it.

			String key = "CIRCLE_" + circleType;
			// Only the first page is marked fresh; page 1 gives true and page 2 or later gives
			// false, while later pages use the same key.
			boolean isFresh = pageNo == 1;
			result = ApiClient.executeWithTagAndKey(context, request,
					CircleInfo.jsonCreator, "circlelist", key, isFresh);

		} catch (Exception e) {
			// Any failure while building or executing the request is printed and leaves result
			// null.
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Asynchronous form of searchCircles with the same body and key. It returns nothing; the
	 * handler and callback go to ApiClient, and an exception while building the request is only
	 * printed, so the callback is not reached through this method in that case.
	 */
	public static void searchCirclesAsync(Context context, String userid,
			int circleType, DelimitedRecord coord, int pageNo, int pageSize,
			boolean isFresh, Handler handler, BaseCallback callback) {
		try {
			String url = ServerConfig.getServerUrl(context);
			url += SEARCH_CIRCLE_URL;

			JSONObject jparams = new JSONObject();
			if (userid != null) {
				jparams.put("userid", userid);
			}
			if (coord != null) {
				if (coord.getLatitude() != null) {
					jparams.put("latitude", coord.getLatitude());
				}
				if (coord.getLongitude() != null) {
					jparams.put("longitude", coord.getLongitude());
				}
			}

			if (circleType > 0) {
				jparams.put("circle_type", String.valueOf(circleType));
			}
			jparams.put("pagenumber", String.valueOf(pageNo));
			jparams.put("pagesize", String.valueOf(pageSize));

			// Pack it as http request.
			HttpRequest request = new HttpRequest(url);
			request.setJson(jparams);

			// The caller's flag survives only on page 1: isFresh true with pageNo 3 becomes false,
			// and isFresh false stays false on any page.
			isFresh = isFresh && (pageNo == 1);
			String key = "CIRCLE_" + circleType;
			ApiClient.executeAsyncWithTagAndOptions(context, request,
					CircleInfo.jsonCreator, "circlelist", handler, callback,
					key, isFresh, true);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Search circles from server.
	 * 
	 * @param context
	 *            caller context.
	 * @param userid
	 * @param circleType
	 * @param coord
	 * @param pageNo
	 * @param pageSize
	 * @return
	 */
	public static ApiResult searchCirclesByText(Context context,
			String userid, String text, int circleType, DelimitedRecord coord,
			int pageNo, int pageSize) {
		// Text search variant; apart from the text field it differs from searchCircles in how the
		// type is sent and in passing no cache key.
		ApiResult result = null;

		try {
			String url = ServerConfig.getServerUrl(context);
			url += SEARCH_CIRCLE_URL;

			JSONObject jparams = new JSONObject();
			if (userid != null) {
				jparams.put("userid", userid);
			}
			if (coord != null) {
				if (coord.getLatitude() != null) {
					jparams.put("latitude", coord.getLatitude());
				}
				if (coord.getLongitude() != null) {
					jparams.put("longitude", coord.getLongitude());
				}
			}

			// Unlike searchCircles, 0 passes this test and the type is sent as a number rather
			// than a string, so type 0 sends "circle_type":0 while only negative values omit it.
			if (circleType >= 0) {
				jparams.put("circle_type", circleType);
			}

			// Put without a null check; Android's JSONObject.put removes the key when the value is
			// null, so a null text sends no text field.
			jparams.put("text", text);

			jparams.put("pagenumber", String.valueOf(pageNo));
			jparams.put("pagesize", String.valueOf(pageSize));

			// Pack it as http request.
			HttpRequest request = new HttpRequest(url);
			// Executed through executeWithTag with only the "circlelist" tag, with no cache key or
			// fresh flag as searchCircles passes.
			request.setJson(jparams);
			// Execute it.

			result = ApiClient.executeWithTag(context, request,
					CircleInfo.jsonCreator, "circlelist");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Update location of circle.
	 * 
	 * @param context
	 *            caller context.
	 * @param cid
	 *            circle id.
	 * @param longitude
	 * @param latitude
	 * @param address
	 * @return result.
	 */
	public static ApiResult updateCircleLocation(Context context,
			String userid, String cid, String longitude, String latitude,
			String address) {
		// Location update for one circle through the set-info endpoint; only the location fields
		// plus the ids are sent.
		ApiResult result = null;

		try {
			String url = ServerConfig.getServerUrl(context);
			url += SET_CIRCLE_INFO_URL;

			JSONObject jparams = new JSONObject();
			jparams.put("userid", userid);
			jparams.put("circle_id", cid);
			// Each coordinate is sent only when non-null, so a call may carry one, both or neither
			// of them.
			if (latitude != null)
				jparams.put("latitude", latitude);
			if (longitude != null)
				jparams.put("longitude", longitude);

			// Put without a check, so a null address drops location_name from the body.
			jparams.put("location_name", address);

			// Pack it as http request.
			HttpRequest request = new HttpRequest(url);
			request.setJson(jparams);
			// Execute it.
			result = ApiClient.execute(context, request, null);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Sends exactly one circle field chosen by type: 0 is circle_name, 1 is description and 2 is
	 * website. For example type 1 with "hello" sends description "hello"; any other type sends
	 * only userid and circle_id.
	 */
	public static ApiResult updateCircleField(Context context,
			String userid, String cid, int type, String strval) {
		ApiResult result = null;

		try {
			String url = ServerConfig.getServerUrl(context);
			url += SET_CIRCLE_INFO_URL;

			JSONObject jparams = new JSONObject();
			jparams.put("userid", userid);
			jparams.put("circle_id", cid);
			if (type == 0) {
				jparams.put("circle_name", strval);
			} else if (type == 1) {
				jparams.put("description", strval);
			} else if (type == 2) {
				jparams.put("website", strval);
			}

			// Pack it as http request.
			HttpRequest request = new HttpRequest(url);
			request.setJson(jparams);
			// Execute it.
			result = ApiClient.execute(context, request, null);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Update circle information.
	 * 
	 * @param context
	 *            caller context.
	 * @param cid
	 *            circle id.
	 * @param name
	 *            circle name.
	 * @param desc
	 *            circle description.
	 * @param site
	 *            website.
	 * @return result.
	 */
	public static ApiResult updateCircleInfo(Context context,
			String userid, String cid, String name, String desc, String site) {
		// Sends only the fields that are non-null, so a call with only name set sends circle_name
		// beside the ids and nothing for description or website.
		ApiResult result = null;

		try {
			String url = ServerConfig.getServerUrl(context);
			url += SET_CIRCLE_INFO_URL;

			JSONObject jparams = new JSONObject();
			jparams.put("userid", userid);
			jparams.put("circle_id", cid);
			// A null check keeps absent fields out of the body; an empty string is still sent as a
			// value.
			if (name != null)
				jparams.put("circle_name", name);
			if (desc != null)
				jparams.put("description", desc);
			if (site != null)
				jparams.put("website", site);

			// Pack it as http request.
			HttpRequest request = new HttpRequest(url);
			request.setJson(jparams);
			// Execute it.
			result = ApiClient.execute(context, request, null);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * 用户设置圈子是否接受消息通知及是否创建动态信息
	 * 
	 * @param context
	 * @param userid
	 * @param cid
	 * @param notify
	 * @return
	 */
	public static ApiResult setCircleNotification(Context context,
			String userid, String cid, int notify) {
		// Passes -1 as upload, which fails the upload >= 0 test below, so this overload never
		// sends dynamic_flag.
		return setCircleNotification(context, userid, cid, notify, -1);
	}

	public static ApiResult setCircleNotification(Context context,
			String userid, String cid, int notify, int upload) {
		ApiResult result = null;

		try {
			String url = ServerConfig.getServerUrl(context);
			url += SET_CIRCLE_NOTIFICATION_URL;

			JSONObject jparams = new JSONObject();
			jparams.put("userid", userid);
			jparams.put("circle_id", cid);
			// Sent as the int given, without a range check.
			jparams.put("notific_flag", notify);

			// Zero counts as a value here, so upload 0 sends "dynamic_flag":0 and only negative
			// values leave it out.
			if (upload >= 0)
				jparams.put("dynamic_flag", upload);

			HttpRequest request = new HttpRequest(url);
			request.setJson(jparams);
			// Execute it.
			result = ApiClient.execute(context, request, null);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * 根据手机号获取用户所在圈子列表信息
	 * 
	 * @param context
	 * @param userid
	 * @param telNumber
	 * @param selUserid
	 * @return
	 */
	public static ApiResult getCircleListByPhone(Context context,
			String userid, String telNumber, String selUserid) {
		ApiResult result = null;

		try {
			// Only the base URL is read here; the path is appended when the request is built
			// below.
			String url = ServerConfig.getServerUrl(context);

			JSONObject jparams = new JSONObject();
			jparams.put("userid", userid);
			jparams.put("telnumber", telNumber);
			jparams.put("select_userid", selUserid);

			// Same endpoint string as getCircleListByUser uses through CIRCLE_LIST_BY_USER_PATH;
			// this call adds telnumber and no coordinates, and its result tag is "circle_list"
			// with an underscore, unlike the "circlelist" tag of the search calls.
			HttpRequest request = new HttpRequest(url + CIRCLE_LIST_BY_USER_URL);
			request.setJson(jparams);

			result = ApiClient.executeWithTag(context, request,
					CircleInfo.jsonCreator, "circle_list");

		} catch (Throwable e) {
			// Catches Throwable rather than Exception as the other methods do, so Errors raised
			// here also end in a null result.
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Get search result of popular circles from cache.
	 * 
	 * @param context
	 *            caller context.
	 * @return result.
	 */
	public static ApiResult getRecommendedCircles(Context context) {
		// Cache-only read with no try block, so exceptions reach the caller.
		ApiResult result = null;

		String url = ServerConfig.getServerUrl(context);
		url += RECOMMENDED_CIRCLES_URL;

		// The fixed key is the one getRecommendedCircles and getRecommendedCirclesAsync pass when
		// fetching, so all three share one cache entry for this URL.
		result = ApiClient.readCacheWithKey(context, url,
				CircleInfo.jsonCreator, "circlelist", "KEY_RECOMMEND_CIRCLE_LIST");

		return result;
	}

	/**
	 * Get search result of popular circles from server.
	 * 
	 * @param context
	 *            caller context.
	 * @param userid
	 * @param coord
	 * @param cityid
	 * @return result.
	 */
	public static ApiResult getRecommendedCircles(Context context, String userid,
			DelimitedRecord coord, int cityid) {
		ApiResult result = null;

		try {
			String url = ServerConfig.getServerUrl(context);
			url += RECOMMENDED_CIRCLES_URL;

			JSONObject jparams = new JSONObject();
			if (userid != null) {
				jparams.put("userid", userid);
			}

			// A coordinate object wins over the city: with coord present cityid is not sent, even
			// when both of its values are null, in which case no location goes out at all.
			if (coord != null) {
				if (coord.getLatitude() != null) {
					jparams.put("latitude", coord.getLatitude());
				}
				if (coord.getLongitude() != null) {
					jparams.put("longitude", coord.getLongitude());
				}
			} else {
				// Fallback used only when coord is null; cityid is sent as a number with no range
				// check, so 0 is sent as 0.
				jparams.put("cityid", cityid);
			}

			// Pack it as http request.
			HttpRequest request = new HttpRequest(url);
			// The list is not paged, so the blocking fetch passes true as the fresh flag on every
			// call.
			request.setJson(jparams);
			// Execute it.
			result = ApiClient.executeWithTagAndKey(context, request,
					CircleInfo.jsonCreator, "circlelist", "KEY_RECOMMEND_CIRCLE_LIST", true);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Asynchronous form of the recommended-circle fetch without the cityid fallback, so a null
	 * coord sends no location at all. Freshness comes from the caller unchanged, since there are
	 * no pages.
	 */
	public static void getRecommendedCirclesAsync(Context context,
			String userid, DelimitedRecord coord, boolean isFresh,
			Handler handler, BaseCallback callback) {
		try {
			String url = ServerConfig.getServerUrl(context);
			url += RECOMMENDED_CIRCLES_URL;

			JSONObject jparams = new JSONObject();
			if (userid != null) {
				jparams.put("userid", userid);
			}

			if (coord != null) {
				if (coord.getLatitude() != null) {
					jparams.put("latitude", coord.getLatitude());
				}
				if (coord.getLongitude() != null) {
					jparams.put("longitude", coord.getLongitude());
				}
			}

			// Pack it as http request.
			HttpRequest request = new HttpRequest(url);
			request.setJson(jparams);

			// Execute it.
			ApiClient.executeAsyncWithTagAndOptions(context, request,
					CircleInfo.jsonCreator, "circlelist", handler, callback,
					"KEY_RECOMMEND_CIRCLE_LIST", isFresh, true);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Get search results of nearby circles from cache.
	 * 
	 * @param context
	 *            caller context.
	 * @return result.
	 */
	public static ApiResult getNearbyCircles(Context context, int pageSize) {
		// Cache-only read with no try block; it reads the entry for one page size and never sends
		// a request.
		ApiResult result = null;

		String url = ServerConfig.getServerUrl(context);
		url += NEARBY_CIRCLES_URL;

		// The cached nearby list is looked up by page size, for example "KEY_CIRCLE_LIS_20" for a
		// page size of 20.
		String key = "KEY_CIRCLE_LIS_" + pageSize;

		// Same URL and tag that getNearbyCircles passes when fetching, so a read here finds what a
		// fetch of the same page size passed to ApiClient.
		result = ApiClient.readCacheWithKey(context, url,
				CircleInfo.jsonCreator, "circlelist", key);

		return result;
	}

	public static ApiResult getNearbyCircles(Context context, String userid,
			DelimitedRecord coord, int cityid, int pageNo, int pageSize) {
		// Blocking nearby fetch; like getRecommendedCircles it falls back to cityid only when
		// coord is null.
		ApiResult result = null;

		try {
			String url = ServerConfig.getServerUrl(context);
			url += NEARBY_CIRCLES_URL;

			JSONObject jparams = new JSONObject();
			if (userid != null) {
				jparams.put("userid", userid);
			}
			if (coord != null) {
				if (coord.getLatitude() != null) {
					jparams.put("latitude", coord.getLatitude());
				}
				if (coord.getLongitude() != null) {
					jparams.put("longitude", coord.getLongitude());
				}
			} else {
				// Sent only without coord; a coord with both values null sends neither coordinates
				// nor cityid.
				jparams.put("cityid", cityid);
			}

			jparams.put("pagenumber", String.valueOf(pageNo));
			jparams.put("pagesize", String.valueOf(pageSize));

			// Pack it as http request.
			HttpRequest request = new HttpRequest(url);
			request.setJson(jparams);
			// Execute it.

			String key = "KEY_CIRCLE_LIS_" + pageSize;
			// Key and freshness follow the page, for example page 1 of size 20 is fresh under
			// "KEY_CIRCLE_LIS_20" and page 2 of size 20 is not fresh under the same key.
			boolean isFresh = pageNo == 1;
			result = ApiClient.executeWithTagAndKey(context, request,
					CircleInfo.jsonCreator, "circlelist", key, isFresh);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Asynchronous nearby fetch without the cityid fallback; it delivers through the handler and
	 * callback given to ApiClient and returns nothing.
	 */
	public static void getNearbyCirclesAsync(Context context, String userid,
			DelimitedRecord coord, int pageNo, int pageSize, boolean isFresh,
			Handler handler, BaseCallback callback) {
		try {
			String url = ServerConfig.getServerUrl(context);
			url += NEARBY_CIRCLES_URL;

			JSONObject jparams = new JSONObject();
			if (userid != null) {
				jparams.put("userid", userid);
			}
			if (coord != null) {
				if (coord.getLatitude() != null) {
					jparams.put("latitude", coord.getLatitude());
				}
				if (coord.getLongitude() != null) {
					jparams.put("longitude", coord.getLongitude());
				}
			}

			jparams.put("pagenumber", String.valueOf(pageNo));
			jparams.put("pagesize", String.valueOf(pageSize));

			// Pack it as http request.
			HttpRequest request = new HttpRequest(url);
			request.setJson(jparams);
			// Execute it.
			isFresh = isFresh && (pageNo == 1);
			// As in searchCirclesAsync, the caller's isFresh counts only on page 1, so page 2 with
			// isFresh true is passed as false.
			ApiClient.executeAsyncWithTagAndOptions(context, request,
					CircleInfo.jsonCreator, "circlelist", handler, callback,
					"KEY_CIRCLE_LIST", isFresh, true);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Get circle information.
	 * 
	 * @param context
	 *            caller context.
	 * @param userid
	 * @param cid
	 * @param coord
	 * @return result.
	 */
	public static ApiResult getCircleInfo(Context context, String userid,
			String cid, DelimitedRecord coord) {
		// Fetches one circle, optionally with the caller's position; the circle id is also what
		// ApiClient receives as the key.
		ApiResult result = null;

		try {
			JSONObject jparams = new JSONObject();

			String url = ServerConfig.getServerUrl(context);
			url += CIRCLE_INFO_URL;

			// Put without null checks, so a null userid or cid drops that key from the body.
			jparams.put("userid", userid);
			jparams.put("circle_id", cid);

			if (coord != null) {
				if (coord.getLatitude() != null) {
					jparams.put("latitude", coord.getLatitude());
				}
				if (coord.getLongitude() != null) {
					jparams.put("longitude", coord.getLongitude());
				}
			}

			HttpRequest request = new HttpRequest(url);
			request.setJson(jparams);

			// executeConditional receives cid as its key and true as its last argument;
			// getCircleInfo(Context, String) reads with the same URL and cid.
			result = ApiClient.executeConditional(context, request,
					CircleInfo.jsonCreator, cid, true);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Get circle information from cache.
	 * 
	 * @param context
	 *            caller context.
	 * @param cid
	 *            circle id.
	 * @return result.
	 */
	public static ApiResult getCircleInfo(Context context, String cid) {
		// Cache-only counterpart of the fetch above; unlike the other cache readers it catches
		// exceptions and returns null.
		ApiResult result = null;

		try {

			String url = ServerConfig.getServerUrl(context);
			url += CIRCLE_INFO_URL;

			result = ApiClient.readCache(context, url, CircleInfo.jsonCreator,
					cid);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * 获取圈子类型
	 * 
	 * @param context
	 * @param includeLabel
	 * @return
	 */
	public static ApiResult getCircleTypes(Context context,
			boolean includeLabel) {
		// With includeLabel false the body is an empty object {}, so the server receives no
		// parameters.
		ApiResult result = null;

		try {
			JSONObject jparams = new JSONObject();

			String url = ServerConfig.getServerUrl(context);
			url += CIRCLE_TYPE_URL;

			// The literal "lable" is what this endpoint is sent when labels are requested; the
			// result is parsed from "typelist" as CircleType entries.
			if (includeLabel)
				jparams.put("type", "lable");

			HttpRequest request = new HttpRequest(url);
			request.setJson(jparams);

			result = ApiClient.executeWithTag(context, request,
					CircleType.jsonCreator, "typelist");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * 获取推荐圈子标签
	 * 
	 * @param context
	 * @param userid
	 * @param coord
	 * @return
	 */
	public static ApiResult getRecommendedLabels(Context context, String userid,
			DelimitedRecord coord) {
		ApiResult result = null;

		try {
			JSONObject jparams = new JSONObject();

			// Put unconditionally, so a null userid is dropped by JSONObject.put rather than sent.
			jparams.put("userid", userid);
			if (coord != null) {
				if (coord.getLatitude() != null) {
					jparams.put("latitude", coord.getLatitude());
				}
				if (coord.getLongitude() != null) {
					jparams.put("longitude", coord.getLongitude());
				}
			}

			String url = ServerConfig.getServerUrl(context);
			url += RECOMMENDED_LABEL_URL;

			HttpRequest request = new HttpRequest(url);
			request.setJson(jparams);

			// The reply list is read from the "labellist" tag as CircleLabel entries.
			result = ApiClient.executeWithTag(context, request,
					CircleLabel.jsonCreator, "labellist");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * 获取用户所加入的圈子信息
	 * 
	 * @param context
	 * @param userid
	 * @param selUserid
	 * @param coord
	 * @return
	 */
	public static ApiResult getCircleListByUser(Context context,
			String userid, String selUserid, DelimitedRecord coord) {
		ApiResult result = null;

		try {
			JSONObject jparams = new JSONObject();
			if (userid != null) {
				jparams.put("userid", userid);
			}
			// select_userid is the user whose circles are listed; userid, by contrast, is left out
			// when null.
			jparams.put("select_userid", selUserid);

			if (coord != null) {
				if (coord.getLatitude() != null) {
					jparams.put("latitude", coord.getLatitude());
				}
				if (coord.getLongitude() != null) {
					jparams.put("longitude", coord.getLongitude());
				}
			}

			String url = ServerConfig.getServerUrl(context);
			// Same endpoint string as getCircleListByPhone, which adds telnumber instead of
			// coordinates.
			url += CIRCLE_LIST_BY_USER_PATH;

			HttpRequest request = new HttpRequest(url);
			request.setJson(jparams);

			result = ApiClient.executeWithTag(context, request,
					CircleInfo.jsonCreator, "circle_list");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * apply to join one circle
	 * 
	 * @param context
	 * @param circleId
	 * @param sender
	 * @param receiverId
	 * @param message
	 * @return
	 */
	public static ApiResult applyAddCircle(Context context, String circleId,
			User sender, String receiverId, String message) {
		// Join request sent to one receiver on behalf of sender.
		ApiResult result = null;
		try {
			JSONObject jparams = new JSONObject();
			jparams.put("circle_id", circleId);
			// sender must be non-null; a null sender throws NullPointerException here, which the
			// catch below turns into a null result.
			jparams.put("sender", sender.getUserId());
			jparams.put("senderName", sender.getUserName());
			jparams.put("receiver", receiverId);
			jparams.put("message", message);

			String url = ServerConfig.getServerUrl(context) + APPLY_ADD_CIRCLE_URL;
			HttpRequest request = new HttpRequest(url);
			request.setJson(jparams);
			result = ApiClient.execute(context, request, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * create a new circle
	 * 
	 * @param context
	 * @param userid
	 * @param circle
	 * @return
	 */
	public static ApiResult createCircle(Context context,
			String userid, CircleInfo circle) {
		// Creates a circle from the fields of a CircleInfo and parses the reply with
		// CIRCLE_INFO_PARSER.
		ApiResult result = null;

		try {
			JSONObject jparams = new JSONObject();

			jparams.put("userid", userid);
			jparams.put("circle_name", circle.getName());
			jparams.put("latitude", circle.getLatitude());
			jparams.put("longitude", circle.getLongitude());
			// location_name is always present: a null location name is sent as an empty string,
			// whereas null name, description or website are dropped by JSONObject.put.
			jparams.put("location_name",
					circle.getLocationName() == null ? "" : circle.getLocationName());
			// circle_type is sent as whatever type getCircleType returns, with no range check.
			jparams.put("circle_type", circle.getCircleType());
			jparams.put("description", circle.getDescription());
			jparams.put("website", circle.getWebsite());

			String url = ServerConfig.getServerUrl(context);
			url += CREATE_CIRCLE_URL;

			HttpRequest request = new HttpRequest(url);
			request.setJson(jparams);

			// The reply's nested "circle_data" object becomes a CircleInfo, or null when that key
			// is absent.
			result = ApiClient
					.execute(context, request, CIRCLE_INFO_PARSER);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * 举报圈子
	 * 
	 * @param context
	 * @param userid
	 * @param circleId
	 * @param reason
	 * @return
	 */
	public static ApiResult reportCircle(Context context, String userid,
			String circleId, String reason) {
		// Plain report call; the reason text is sent as given, and a null reason drops the field.
		ApiResult result = null;

		try {
			JSONObject jparams = new JSONObject();

			jparams.put("userid", userid);
			jparams.put("circle_id", circleId);
			jparams.put("reason", reason);

			String url = ServerConfig.getServerUrl(context);
			url += REPORT_CIRCLE_URL;

			HttpRequest request = new HttpRequest(url);
			request.setJson(jparams);

			result = ApiClient.execute(context, request, null);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * 添加群成员
	 * 
	 * @param context
	 * @param userId
	 * @param userName
	 * @param group_id
	 * @param groupName
	 * @param memberList
	 * @param isNewGroup
	 * @return
	 */
	public static ApiResult addGroupMembers(Context context, String userId,
			String userName, String group_id, String groupName,
			List<CircleMember> memberList, boolean isNewGroup) {
		// Adds circle members to a group conversation; apply_flag marks a newly created group.
		ApiResult result = null;

		try {
			JSONObject jparams = new JSONObject();

			jparams.put("userid", userId);
			jparams.put("group_id", group_id);
			// The group name is used as "username" when non-empty; for an empty or null groupName
			// the caller's userName is sent instead.
			if (!TextUtils.isEmpty(groupName)) {
				jparams.put("username", groupName);
			} else {
				jparams.put("username", userName);
			}
			// Always tagged "circle", as is every group entry in addGroupMemberList.
			jparams.put("type", "circle");

			// The boolean is sent as the string "Y" or "N".
			jparams.put("apply_flag", isNewGroup ? "Y" : "N");

			JSONArray jarray = new JSONArray();
			// A null memberList throws here and the method returns null; an empty list sends
			// "member":[].
			for (CircleMember member : memberList) {
				JSONObject jobject = new JSONObject();
				// Each member carries id, phone and name, in contrast to the id and name per entry
				// in addGroupMemberList.
				jobject.put("id", member.getMemberId());
				jobject.put("phone", member.getMemberNumber());
				jobject.put("name", member.getMemberName());

				jarray.put(jobject);
			}
			jparams.put("member", jarray);

			String url = ServerConfig.getServerUrl(context) + ADD_GROUP_MEMBER_URL;

			HttpRequest request = new HttpRequest(url);
			request.setJson(jparams);

			result = ApiClient.execute(context, request, null);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * 添加群成员（多个）
	 * 
	 * @param context
	 * @param userId
	 * @param userName
	 * @param groupMap
	 * @return
	 */
	public static ApiResult addGroupMemberList(Context context,
			String userId, String userName,
			Map<String, List<CategoryInfo>> groupMap) {
		// Batch form: one request adds members to several groups, keyed by group id.
		ApiResult result = null;

		try {
			JSONObject jparams = new JSONObject();

			jparams.put("userid", userId);
			jparams.put("username", userName);

			JSONArray jarray = new JSONArray();
			// One group object per map key, in the map's iteration order; every entry gets
			// apply_flag "Y", unlike addGroupMembers, which sets it from isNewGroup.
			Iterator<String> keys = groupMap.keySet().iterator();
			while (keys.hasNext()) {
				String key = keys.next();

				JSONObject jgroup = new JSONObject();
				jgroup.put("group_id", key);
				jgroup.put("type", "circle");
				jgroup.put("apply_flag", "Y");

				// A key mapped to null throws in the loop below, and the whole call returns null.
				List<CategoryInfo> memberList = groupMap.get(key);
				JSONArray members = new JSONArray();
				for (CategoryInfo categoryInfo : memberList) {
					JSONObject jobject = new JSONObject();
					// Only id and name are sent per entry, with no phone field.
					jobject.put("id", categoryInfo.getId());
					jobject.put("name", categoryInfo.getName());

					members.put(jobject);
				}
				jgroup.put("member", members);

				jarray.put(jgroup);
			}
			jparams.put("group_list", jarray);

			String url = ServerConfig.getServerUrl(context)
					+ ADD_GROUP_MEMBER_LIST_URL;

			HttpRequest request = new HttpRequest(url);
			request.setJson(jparams);

			result = ApiClient.execute(context, request, null);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}


	/**
	 * 设置圈子群icon
	 *
	 * @param context
	 * @param userId
	 * @param groupId
	 * @param filePath
	 * @return
	 */
	public static ApiResult setGroupIcon(Context context,String userId,String groupId,String filePath){
		// Uploads an icon file for a group together with a small JSON body.
		ApiResult result = null;
		// Built before the try block, so an exception from ServerConfig here reaches the caller
		// instead of returning null.
		String url = ServerConfig.getServerUrl(context) + SET_GROUP_ICON_URL;
		try {
			File file = new File(filePath);
			// Only the last path segment is sent as filename, for example "/sdcard/pics/icon.png"
			// gives "icon.png"; a null filePath makes the File constructor throw and the method
			// return null.
			String name = file.getName();
			JSONObject jparams = new JSONObject();
			jparams.put("filename",name);

			if (userId != null){
				jparams.put("userid",userId);
			}
			if (groupId != null){
				jparams.put("groupid",groupId);
			}
			HttpRequest request = new HttpRequest(url);
			request.setJson(jparams);
			// The file is attached as the "icon" part next to the JSON body; the two nulls are
			// passed to addFilePart as they are.
			request.addFilePart("icon", file, null, null);

			// The reply is parsed with AppIcon.PARSER.
			result = ApiClient.execute(context,request,AppIcon.PARSER);

		} catch (Exception e){
			e.printStackTrace();
		}

		return  result;
	}

	/**
	 * quit the group conversation.
	 * 
	 * @param context
	 * @param userId
	 * @param groupId
	 * @param memberList
	 * @return
	 */
	public static ApiResult quitGroupMembers(Context context,
			String userId, String groupId, final List<CircleMember> memberList) {
		// Removes the listed members from a group conversation in one call.
		ApiResult result = null;

		try {
			// Joins member ids with commas and no spaces, for example members a, b and c give
			// "a,b,c"; an empty list gives an empty string.
			StringBuffer sBuffer = new StringBuffer();
			for (CircleMember circleMember : memberList) {
				if (sBuffer.length() > 0) {
					sBuffer.append(",");
				}
				sBuffer.append(circleMember.getMemberId());
			}

			JSONObject jparams = new JSONObject();

			jparams.put("group_id", groupId);
			jparams.put("delete_userlist", sBuffer.toString());
			jparams.put("userid", userId);

			String url = ServerConfig.getServerUrl(context) + GROUP_QUIT_URL;

			HttpRequest request = new HttpRequest(url);
			request.setJson(jparams);

			result = ApiClient.execute(context, request, null);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * quit group
	 * 
	 * @param context
	 * @param userId
	 * @param groupId
	 * @return
	 */
	public static ApiResult quitGroup(Context context, String userId,
			String groupId) {
		// Quitting by oneself uses the same endpoint as quitGroupMembers.
		ApiResult result = null;

		try {
			JSONObject jparams = new JSONObject();

			jparams.put("userid", userId);
			// The caller's own id is the whole delete list, so the user removes only themself.
			jparams.put("delete_userlist", userId);
			jparams.put("group_id", groupId);

			String url = ServerConfig.getServerUrl(context) + GROUP_QUIT_URL;

			HttpRequest request = new HttpRequest(url);
			request.setJson(jparams);

			result = ApiClient.execute(context, request, null);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * 单个会话群组的删除
	 * 
	 * @param context
	 * @param userId
	 * @param groupId
	 * @return
	 */
	public static ApiResult deleteGroup(Context context, String userId,
			String groupId) {
		// Deletes one group conversation through the group operation endpoint.
		ApiResult result = null;

		try {
			JSONObject jparams = new JSONObject();

			// The operation is the literal "delete"; the targets go in a "context" array holding a
			// single object with userid and group_id.
			jparams.put("oper_type", "delete");

			JSONArray jcontext = new JSONArray();
			JSONObject jobject = new JSONObject();
			jobject.put("userid", userId);
			jobject.put("group_id", groupId);
			jcontext.put(jobject);

			jparams.put("context", jcontext);

			String url = ServerConfig.getServerUrl(context);
			url += CONF_GROUP_URL;

			HttpRequest request = new HttpRequest(url);
			request.setJson(jparams);

			result = ApiClient.execute(context, request, null);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * 删除多个会话群组
	 * 
	 * @param context
	 * @param userId
	 * @param peerIdList
	 * @return
	 */
	public static ApiResult deleteGroupMembers(Context context, String userId,
			List<String> peerIdList) {
		// Deletes several group conversations in one request.
		ApiResult result = null;

		try {
			StringBuilder sBuffer = new StringBuilder();
			// Group ids are joined with commas into one group_id value, for example ["g1","g2"]
			// gives "g1,g2", still inside a single context object; an empty list sends an empty
			// group_id.
			for (String groupId : peerIdList) {
				if (sBuffer.length() > 0) {
					sBuffer.append(",");
				}
				sBuffer.append(groupId);
			}

			JSONObject jparams = new JSONObject();

			jparams.put("oper_type", "delete");

			JSONArray jcontext = new JSONArray();
			JSONObject jobject = new JSONObject();
			jobject.put("userid", userId);
			jobject.put("group_id", sBuffer.toString());
			jcontext.put(jobject);

			jparams.put("context", jcontext);

			String url = ServerConfig.getServerUrl(context);
			url += CONF_GROUP_URL;

			HttpRequest request = new HttpRequest(url);
			request.setJson(jparams);

			result = ApiClient.execute(context, request, null);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * getCircleMember(获取圈子成员列表)
	 *
	 * @param context
	 * @param circle_id
	 *            圈子ID
	 * @param pageNo
	 *            页数
	 * @param pageSize
	 *            每页大小
	 * @return
	 */
	public static ApiResult getCircleMembers(Context context,
			String circle_id, int pageNo, int pageSize) {
		// Fetches one page of a circle's members; the reply is parsed as a
		// CircleMemberPageListEntry.
		ApiResult result = null;
		try {
			String url = ServerConfig.getServerUrl(context);
			url += CIRCLE_MEMBER_URL;
			JSONObject jparams = new JSONObject();
			jparams.put("circle_id", circle_id);
			// This endpoint receives camel-case pageNo and pageSize, both as strings, where the
			// search calls send pagenumber and pagesize.
			jparams.put("pageNo", String.valueOf(pageNo));
			jparams.put("pageSize", String.valueOf(pageSize));
			HttpRequest request = new HttpRequest(url);
			// No tag, cache key or fresh flag is passed, so member pages go through plain execute.
			request.setJson(jparams);
			// Execute request
			result = ApiClient.execute(context, request,
					CircleMemberPageListEntry.jsonCreator);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

}
