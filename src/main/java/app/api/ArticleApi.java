/*
 * Wraps the article endpoints: creating articles and paragraphs, listing, fetching detail, editing
 * or deleting paragraphs, updating an article's type or linked activity, deleting articles and
 * praising them. Each method builds a JSONObject, wraps it in an HttpRequest tagged with its
 * endpoint path, runs it through the blocking ApiClient.execute and returns the ApiResult, or null
 * when an Exception is thrown. createArticle and saveArticleParagraph both post to the create path
 * and choose option 1 or 2. editParagraph uses its own path and returns the response's imgUrl
 * through IMG_URL_PARSER.
 */
package app.api;

import android.content.Context;
import android.text.TextUtils;

import com.zebra.android.bo.Article;
import com.zebra.android.bo.ArticlePageListEntry;
import com.zebra.android.bo.ArticleResult;
import com.zebra.android.util.ServerConfig;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import app.http.ApiResult;
import app.http.HttpRequest;
import app.http.JsonParser;

public class ArticleApi {
    private final static String CREATE_ARTICLE_PATH = "/Application/Article/createArticle.do";
    private final static String GET_ARTICLE_LIST_PATH = "/Application/Article/getArticleList.do";
    private final static String EDIT_PARAGRAPH_PATH = "/Application/Article/editParagraph.do";
    private final static String DELETE_ARTICLE_PATH = "/Application/Article/deleteArticle.do";
    private final static String UPDATE_ARTICLE_PATH = "/Application/Article/updateArticle.do";
    private final static String DELETE_PARAGRAPH_PATH = "/Application/Article/deleteParagraph.do";
    private final static String GET_ARTICLE_DETAIL_PATH = "/Application/Article/getArticleDetail.do";
    private final static String ARTICLE_PRAISE_PATH = "/Application/Article/articlePraise.do";

    /**
     * 创建文章
     * @param userId 用户Id
     * @param articleId 文章Id 新建为null
     * @param paragraphId 段落Id
     * @param imgNumber 图片的次序
     * @param type 类型
     * @param text 文字
     * @param f 上传的本地文件
     * @param imgUrl 上传过的文件的Url
     */
    public static ApiResult createArticle(Context context, String userId, String articleId, int paragraphId, String activityId, int imgNumber, int type, String text, File f, String imgUrl){
        ApiResult result = null;
        try {
            String server = ServerConfig.getBaseUrl(context);

            JSONObject j = new JSONObject();
            j.put("userId", userId);
            // A non-null articleId turns the call into an edit (option 2); null creates a new
            // article (option 1).
            if(articleId != null) {
                j.put("articleId", articleId);//文章Id
                j.put("option", 2);//编辑
            } else {
                j.put("option", 1);//新增
            }
            if(paragraphId > 0) {
                j.put("paragraphId", paragraphId);//段落Id
            }

            if(activityId != null) {
                j.put("activityId", activityId);//所关联的活动Id
            }
            // Zero for imgNumber or type means "not set", so the field is left out of the body.
            if(imgNumber != 0) {
                j.put("imgNumber", imgNumber);//图片的次序
            }
            // Here sortNumber is fixed at 0, while saveArticleParagraph and editParagraph take it
            // from the caller.
            j.put("sortNumber", 0);//与同一文章其他段落的次序

            if(type != 0) {
                j.put("type", type);//类型
            }
            // text is put even when null. JSONObject.put with a null value removes the key, so a
            // null text sends no text field.
            j.put("text", text);//文字
            if(imgUrl != null) {
                j.put("imgUrl", imgUrl);
            }
            if(f != null) {
                // The local file's name goes into the JSON in addition to the "icon" file part
                // attached below.
                j.put("filename", f.getName());
            }

            HttpRequest req = new HttpRequest(server.concat(CREATE_ARTICLE_PATH));
            req.setTag(CREATE_ARTICLE_PATH);
            req.setJson(j);
            // An "icon" part is added in both branches. With a file it carries the file; without
            // one it is added through addPart with a null value and "file" as the third argument.
            if(f != null) {
                req.addFilePart("icon", f, null, null);
            } else {
                req.addPart("icon", null, "file");
            }

            result = ApiClient.execute(context, req, ArticleResult.jsonCreator);
        }catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 编辑文章段落
     */
    public static ApiResult saveArticleParagraph(Context context, String userId, String articleId, int paragraphId, String text, int sortNumber, File f, String imgUrl){
        ApiResult result = null;
        try {
            String server = ServerConfig.getBaseUrl(context);

            JSONObject j = new JSONObject();
            j.put("userId", userId);

            j.put("articleId", articleId);//文章Id

            // Here paragraphId, not articleId, selects the mode. A positive id such as 5 sends
            // paragraphId 5 with option 2, while 0 or below sends option 1 and no paragraphId.
            // articleId is sent as given in both cases.
            if(paragraphId > 0) {
                j.put("paragraphId", paragraphId);//段落Id
                j.put("option", 2);//编辑
            } else {
                j.put("option", 1);//新增
            }
            j.put("text", text);
            j.put("sortNumber", sortNumber);
            if(imgUrl != null) {
                j.put("imgUrl", imgUrl);
            }

            if(f != null) {
                j.put("filename", f.getName());
            }

            // Posts to the create path, not the edit path, with the same tag and ArticleResult
            // parser as createArticle.
            HttpRequest req = new HttpRequest(server.concat(CREATE_ARTICLE_PATH));
            req.setTag(CREATE_ARTICLE_PATH);
            req.setJson(j);
            if(f != null) {
                req.addFilePart("icon", f, null, null);
            } else {
                req.addPart("icon", null, "file");
            }

            result = ApiClient.execute(context, req, ArticleResult.jsonCreator);
        }catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static ApiResult deleteArticle(Context context, String userId, String articleId){
        ApiResult result = null;
        try {
            String server = ServerConfig.getBaseUrl(context);

            JSONObject j = new JSONObject();
            j.put("userId", userId);
            j.put("articleId", articleId);

            HttpRequest req = new HttpRequest(server.concat(DELETE_ARTICLE_PATH));
            req.setTag(DELETE_ARTICLE_PATH);
            req.setJson(j);

            result = ApiClient.execute(context, req, null);
        }catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reads only the imgUrl field. optString gives an empty string, not null, when the key is
     * missing, so the result is never null from a parsed response.
     */
    private static JsonParser<String> IMG_URL_PARSER = new JsonParser<String>() {
        @Override
        public String parse(JSONObject json) throws JSONException {
            return optImgUrl(json);
        }

        public String optImgUrl(JSONObject json) throws JSONException {
            return json.optString("imgUrl");
        }
    };

    /**
     * Pages by lastId rather than a page number. lastId and count are sent unchanged as lastId and
     * pageSize.
     */
    public static ApiResult getArticleList(Context context, String userId, int type, long lastId, int count){
        ApiResult result = null;
        try {

            String server = ServerConfig.getBaseUrl(context);

            JSONObject j = new JSONObject();
            j.put("userId", userId);
            j.put("type", type);
            j.put("lastId", lastId);
            j.put("pageSize", count);

            HttpRequest req = new HttpRequest(server.concat(GET_ARTICLE_LIST_PATH));
            req.setTag(GET_ARTICLE_LIST_PATH);
            req.setJson(j);

            result = ApiClient.execute(context, req, ArticlePageListEntry.JSON_PARSER);

        }catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 编辑文章段落
     */
    public static ApiResult editParagraph(Context context, String userId, int paragraphId, String text, int sortNumber, File f, String imgUrl){
        ApiResult result = null;
        try {
            String server = ServerConfig.getBaseUrl(context);

            JSONObject j = new JSONObject();
            j.put("userId", userId);
            // Unlike saveArticleParagraph, paragraphId is sent whatever its value and no option
            // field is added.
            j.put("paragraphId", paragraphId);
            // A null or empty text is left out, while sortNumber is always sent.
            if(!TextUtils.isEmpty(text))
                j.put("text", text);
            if(imgUrl != null) {
                j.put("imgUrl", imgUrl);
            }

            if(f != null) {
                j.put("filename", f.getName());
            }

            j.put("sortNumber", sortNumber);

            HttpRequest req = new HttpRequest(server.concat(EDIT_PARAGRAPH_PATH));
            req.setTag(EDIT_PARAGRAPH_PATH);
            req.setJson(j);
            if(f != null) {
                req.addFilePart("icon", f, null, null);
            } else {
                req.addPart("icon", null, "file");
            }
            // The ApiResult carries the response's imgUrl string via IMG_URL_PARSER rather than an
            // Article.
            result = ApiClient.execute(context, req, IMG_URL_PARSER);
        }catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Each flag controls one part of the update. updateType adds type 1, and no other type can be
     * sent. When updateActivityId is set, a non-null activityId is sent with activityOption 1, and
     * a null one sends activityOption 2 with no id. When the flag is false, neither field is sent.
     * For example, (true, null, true) posts type 1 and activityOption 2.
     */
    public static ApiResult updateArticle(Context context, String userId, String articleId, boolean updateType, String activityId, boolean updateActivityId){
        ApiResult result = null;
        try {
            String server = ServerConfig.getBaseUrl(context);

            JSONObject j = new JSONObject();
            j.put("userId", userId);
            j.put("articleId", articleId);
            if(updateType) {
                j.put("type", 1);
            }
            if(updateActivityId) {
                if (activityId != null) {
                    j.put("activityId", activityId);
                    j.put("activityOption", 1);
                } else {
                    j.put("activityOption", 2);
                }
            }

            HttpRequest req = new HttpRequest(server.concat(UPDATE_ARTICLE_PATH));
            req.setTag(UPDATE_ARTICLE_PATH);
            req.setJson(j);

            result = ApiClient.execute(context, req, null);
        }catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 删除文章段落
     */
    public static ApiResult deleteParagraph(Context context, String userId, int paragraphId){
        ApiResult result = null;
        try {
            String server = ServerConfig.getBaseUrl(context);

            JSONObject j = new JSONObject();
            j.put("userId", userId);
            j.put("paragraphId", paragraphId);

            HttpRequest req = new HttpRequest(server.concat(DELETE_PARAGRAPH_PATH));
            req.setTag(DELETE_PARAGRAPH_PATH);
            req.setJson(j);

            result = ApiClient.execute(context, req, null);
        }catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取文章
     */
    public static ApiResult getArticleDetail(Context context, String userId, String articleId){
        ApiResult result = null;
        try {
            String server = ServerConfig.getBaseUrl(context);

            JSONObject j = new JSONObject();
            // userId is optional: a null or empty id is left out of the body.
            if(!TextUtils.isEmpty(userId)) {
                j.put("userId", userId);
            }
            j.put("articleId", articleId);

            HttpRequest req = new HttpRequest(server.concat(GET_ARTICLE_DETAIL_PATH));
            req.setTag(GET_ARTICLE_DETAIL_PATH);
            req.setJson(j);

            result = ApiClient.execute(context, req, Article.JSON_PARSER);
        }catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * articleId is an int here, unlike the String ids elsewhere in this class. The response is
     * parsed with Article.JSON_PARSER, the same parser getArticleDetail uses, and userId is
     * optional in the same way.
     */
    public static ApiResult praiseArticle(Context context, int articleId, String userId){
        ApiResult result = null;
        try {
            String server = ServerConfig.getBaseUrl(context);

            JSONObject j = new JSONObject();
            j.put("articleId", articleId);

            if(!TextUtils.isEmpty(userId)) {
                j.put("userId", userId);
            }

            HttpRequest req = new HttpRequest(server.concat(ARTICLE_PRAISE_PATH));
            req.setTag(ARTICLE_PRAISE_PATH);
            req.setJson(j);

            result = ApiClient.execute(context, req, Article.JSON_PARSER);
        }catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
