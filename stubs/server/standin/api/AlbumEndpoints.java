// Stand-in for the app's HTTP API server (tests and the start run it in-process on 127.0.0.1).
package standin.api;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The album paths of app/api/AlbumApi: a logged-in user uploads a photo (param + "icon" part) to
 * an album, the album lists its photos newest first, page by page, and a logged-in user deletes
 * photos of the album by a comma-separated id list (the app lets the album's publisher and each
 * uploader do so).
 */
final class AlbumEndpoints {
    private AlbumEndpoints() {
    }

    static void register(Router router) {
        final State state = router.state();
        final List<JSONObject> photos = new ArrayList<JSONObject>();
        final int[] nextId = {1};

        router.add("/Application/Activity/UploadAlbumPhoto.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String userId = call.requireUser();
                String albumId = call.param("albumId");
                Upload upload = call.upload("icon");
                if (upload == null) {
                    throw new ApiError(ApiError.MISSING_PARAM, "missing icon");
                }
                String url = state.storeFile(upload.data, upload.fileName);
                JSONObject photo = new JSONObject();
                synchronized (photos) {
                    photo.put("photoId", nextId[0]++);
                    photo.put("albumId", albumId);
                    photo.put("userId", userId);
                    photo.put("createTime", System.currentTimeMillis());
                    photo.put("photoUrl", url);
                    photo.put("photoUrlSmall", url);
                    photo.put("description", call.opt("description"));
                    photo.put("photoUuid", call.opt("photoUuid"));
                    photos.add(0, photo);
                    showOnProfile(state, photos, albumId);
                }
                return new JSONObject(photo.toString());
            }
        });

        router.add("/Application/Activity/getAlbumPhotoList.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String albumId = call.param("albumId");
                int pageNo = Math.max(1, call.json.optInt("pageNo", 1));
                int pageSize = Math.max(1, call.json.optInt("pageSize", 20));
                JSONArray page = new JSONArray();
                int total = 0;
                synchronized (photos) {
                    for (JSONObject photo : photos) {
                        if (albumId.equals(photo.optString("albumId"))) {
                            if (total >= (pageNo - 1) * pageSize && total < pageNo * pageSize) {
                                page.put(photo);
                            }
                            total++;
                        }
                    }
                }
                JSONObject reply = new JSONObject();
                reply.put("albumId", albumId);
                reply.put("photoTotal", String.valueOf(total));
                reply.put("pageNo", pageNo);
                reply.put("pageSize", pageSize);
                reply.put("photoList", page);
                return reply;
            }
        });

        router.add("/Application/Activity/delAlbumPhoto.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                // Only a login is checked here, so any logged-in user may delete the album's
                // photos. The class comment says the app lets only the album's publisher and each
                // photo's uploader do so.
                call.requireUser();
                String albumId = call.param("albumId");
                List<String> ids = new ArrayList<String>();
                for (String id : call.param("photoIdList").split(",")) {
                    ids.add(id.trim());
                }
                synchronized (photos) {
                    for (JSONObject photo : photos) {
                        if (ids.contains(photo.optString("photoId")) && !albumId.equals(photo.optString("albumId"))) {
                            throw new ApiError(ApiError.NO_PERMISSION, "photo " + photo.optString("photoId") + " is not in this album");
                        }
                    }
                    for (Iterator<JSONObject> it = photos.iterator(); it.hasNext(); ) {
                        if (ids.contains(it.next().optString("photoId"))) {
                            it.remove();
                        }
                    }
                    showOnProfile(state, photos, albumId);
                }
                return null;
            }
        });
    }

    /** A user's album ("user" + id) shows its newest five photos on the profile (UserInfo "ablumPhotoList"). */
    private static void showOnProfile(State state, List<JSONObject> photos, String albumId) throws Exception {
        JSONObject user = albumId.startsWith("user") ? state.user(albumId.substring(4)) : null;
        if (user == null) return;
        JSONArray shown = new JSONArray();
        for (JSONObject photo : photos) {
            if (albumId.equals(photo.optString("albumId")) && shown.length() < 5) shown.put(photo);
        }
        user.put("ablumPhotoList", shown);
    }
}
