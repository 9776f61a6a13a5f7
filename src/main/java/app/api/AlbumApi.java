/*
 * Builds and sends the album-photo requests: listing a page of an album's photos, uploading one
 * photo with its file, and deleting a set of photos. Each request method reads the base URL from
 * ServerConfig, appends one of three fixed paths, fills a JSONObject with the parameters, attaches
 * it to an HttpRequest and hands it to ApiClient. Listing and uploading each come as a pair: one
 * blocking call that returns an ApiResult, and one that passes a Handler and BaseCallback to
 * ApiClient. Deletion enters through deleteAlbumPhotos, which turns the photo list into a
 * comma-separated id string before calling delAlbumPhotoAsync.
 */
package app.api;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.zebra.android.bo.AlbumPhoto;
import com.zebra.android.bo.PhotoAlbum;
import com.zebra.android.util.ServerConfig;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.http.ApiResult;
import app.http.BaseCallback;
import app.http.HttpRequest;

public class AlbumApi {

    private final static String ALBUM_PHOTO_LIST_PATH = "/Application/Activity/getAlbumPhotoList.do";
    private final static String UPLOAD_ALBUM_PHOTO_PATH = "/Application/Activity/UploadAlbumPhoto.do";
    private final static String DEL_ALBUM_PHOTO_PATH = "/Application/Activity/delAlbumPhoto.do";

    /**
     * Asynchronous page fetch whose response is parsed with PhotoAlbum.PARSER, while the blocking
     * getAlbumPhotos uses AlbumPhoto.JSON_PARSER with the tag "photoList", so the same path yields
     * different parsed types. A JSONException while building the body is printed and no request is
     * made.
     */
    public static void fetchAlbumPhotos(Context context, String albumId, int pageNo, int requestCount, boolean nocache, Handler handler, BaseCallback callback) {
        try {
            String server = ServerConfig.getBaseUrl(context);
            JSONObject j = new JSONObject();
            j.put("albumId", albumId);
            j.put("pageNo", pageNo);
            j.put("pageSize", requestCount);

            HttpRequest req = new HttpRequest(server.concat(ALBUM_PHOTO_LIST_PATH));
            req.setJson(j);
            // The nocache flag is inverted into the use-cache option, so nocache=true is handed to
            // the client as false.
            ApiClient.executeAsyncWithOptions(context, req, PhotoAlbum.PARSER, handler, callback, "getAlbumPhotoList", !nocache, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocking variant. It catches any Throwable and prints it, and in that case returns null, so
     * callers must handle a null result.
     */
    public static ApiResult getAlbumPhotos(Context context, String albumId, int pageNo, int requestCount){
        ApiResult result = null;
        try {
            String server = ServerConfig.getBaseUrl(context);
            JSONObject j = new JSONObject();
            j.put("albumId", albumId);
            j.put("pageNo", pageNo);
            j.put("pageSize", requestCount);

            HttpRequest req = new HttpRequest(server.concat(ALBUM_PHOTO_LIST_PATH));
            req.setJson(j);
            result = ApiClient.executeWithTag(context ,req, AlbumPhoto.JSON_PARSER, "photoList");
        }catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * topicId is sent under a key chosen by uploadType: 2 sends it as activityId, 1 as circleId,
     * and any other type drops it. For example, uploadType 1 with topicId "7" adds circleId "7".
     * Empty or null desc and photoUuid are left out, and the image goes as the file part named
     * "icon".
     */
    public static void uploadAlbumPhotoAsync(Context context, String userId, String albumId, String topicId, int uploadType, String desc, String photoUuid, File file, Handler handler, BaseCallback callback) {
        try {
            String server = ServerConfig.getBaseUrl(context);

            JSONObject j = new JSONObject();
            j.put("userId", userId);
            j.put("albumId", albumId);
            j.put("uploadType", uploadType);

            if (!TextUtils.isEmpty(topicId)) {
                if (uploadType == 2) {
                    j.put("activityId", topicId);
                } else if (uploadType == 1) {
                    j.put("circleId", topicId);
                }
            }
            if (!TextUtils.isEmpty(desc)) {
                j.put("description", desc);
            }
            if (!TextUtils.isEmpty(photoUuid)) {
                j.put("photoUuid", photoUuid);
            }

            HttpRequest req = new HttpRequest(server.concat(UPLOAD_ALBUM_PHOTO_PATH));
            req.setJson(j);
            req.addFilePart("icon", file, null, null);

            ApiClient.executeAsync(context, req, AlbumPhoto.JSON_PARSER, handler, callback);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocking twin of uploadAlbumPhotoAsync with the same body rules. It returns null when an
     * Exception is thrown while building or running the request.
     */
    public static ApiResult uploadAlbumPhoto(Context context, String userId, String albumId, String topicId, int uploadType, String desc, String photoUuid, File file) {
        ApiResult result = null;
        try {
            String server = ServerConfig.getBaseUrl(context);

            JSONObject j = new JSONObject();
            j.put("userId", userId);
            j.put("albumId", albumId);
            j.put("uploadType", uploadType);

            if (!TextUtils.isEmpty(topicId)) {
                if (uploadType == 2) {
                    j.put("activityId", topicId);
                } else if (uploadType == 1) {
                    j.put("circleId", topicId);
                }
            }
            if (!TextUtils.isEmpty(desc)) {
                j.put("description", desc);
            }
            if (!TextUtils.isEmpty(photoUuid)) {
                j.put("photoUuid", photoUuid);
            }

            HttpRequest req = new HttpRequest(server.concat(UPLOAD_ALBUM_PHOTO_PATH));
            req.setJson(j);
            req.addFilePart("icon", file, null, null);
            result = ApiClient.execute(context, req, AlbumPhoto.JSON_PARSER);
        }catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns true only when at least one photo has a positive id, and in that case
     * delAlbumPhotoAsync has been called. An empty list, or a list where every id is zero or
     * below, sends nothing and returns false. photos must not be null.
     */
    public static boolean deleteAlbumPhotos(Context context, String userId, String albumId, List<AlbumPhoto> photos, Handler handler, BaseCallback callback){
        boolean hasDel = false;
        String idlist = joinPhotoIds(photos);
        if(!TextUtils.isEmpty(idlist)){
            delAlbumPhotoAsync(context, userId, albumId, idlist, handler, callback);
            hasDel = true;
        }
        return hasDel;
    }

    /**
     * photoIds travels as one string value, such as "12,15", rather than a JSON array, and null is
     * passed as the parser.
     */
    public static void delAlbumPhotoAsync(Context context, String userId, String albumId, String photoIds, Handler handler, BaseCallback callback){
        try {
            String server = ServerConfig.getBaseUrl(context);
            JSONObject j = new JSONObject();
            j.put("userId", userId);
            j.put("albumId", albumId);
            j.put("photoIdList", photoIds);

            HttpRequest req = new HttpRequest(server.concat(DEL_ALBUM_PHOTO_PATH));
            req.setJson(j);

            ApiClient.executeAsync(context, req, null, handler, callback);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Keeps only ids above zero and joins them with commas, so ids 12, 0, 15 give "12,15". A comma
     * is added only once something has been written, so skipped ids never leave stray commas.
     * Returns an empty string when no id qualifies.
     */
    private static String joinPhotoIds(List<AlbumPhoto> photos){
        StringBuilder sb = new StringBuilder();
        AlbumPhoto photo;
        for(int i=0; i<photos.size();i++){
            photo = photos.get(i);
            if(photo.getPhotoId() > 0){
                if(sb.length() > 0){
                    sb.append(",");
                }
                sb.append(photo.getPhotoId());
            }
        }
        return sb.toString();
    }
}
