// Stand-in for the app's HTTP API server (tests and the start run it in-process on 127.0.0.1).
package standin.api;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Articles (app/api/ArticleApi): an article is created by its title-and-cover part (the "cover
 * paragraph") and then filled paragraph by paragraph; it is finished once it holds as many parts as
 * the creating call announced (imgNumber). Type 1 is published, 2 a draft. Also the author's list,
 * the detail, praise (once per user), and editing or deleting articles and paragraphs.
 */
final class ArticleEndpoints {
    /** The client reads -410 as "article not found". */
    static final int NOT_FOUND = -410;

    private ArticleEndpoints() {
    }

    /** One article; paragraphs are kept in sort order. */
    private static final class Article {
        int id;
        int coverParagraphId;
        String userId;
        String title = "";
        String imgUrl = "";
        String activityId;
        int type;
        int parts;
        int pageView;
        long createTime;
        final Set<String> praisers = new HashSet<String>();
        final List<JSONObject> paragraphs = new ArrayList<JSONObject>();

        boolean finished() {
            return paragraphs.size() + 1 >= parts;
        }
    }

    static void register(Router router) {
        final State state = router.state();
        final Map<Integer, Article> articles = new TreeMap<Integer, Article>();
        final int[] nextId = {1, 1};

        router.add("/Application/Article/createArticle.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String userId = call.requireUser();
                JSONObject j = call.json;
                String url = imageUrl(call, state);
                Article a;
                JSONObject reply = new JSONObject();
                synchronized (articles) {
                    if (!j.has("articleId")) {
                        if (j.optInt("type") == 1 && call.opt("text").trim().length() == 0) {
                            throw new ApiError(ApiError.MISSING_PARAM, "an article needs a title");
                        }
                        a = new Article();
                        a.id = nextId[0]++;
                        a.coverParagraphId = nextId[1]++;
                        a.userId = userId;
                        a.createTime = System.currentTimeMillis();
                        a.parts = j.optInt("imgNumber", 1);
                        articles.put(a.id, a);
                        editCover(a, j, url);
                        reply.put("paragraphId", a.coverParagraphId);
                    } else {
                        a = own(articles, j.optInt("articleId"), userId);
                        int paragraphId = j.optInt("paragraphId");
                        if (paragraphId == a.coverParagraphId) {
                            editCover(a, j, url);
                        } else if (paragraphId > 0) {
                            editParagraph(paragraph(a, paragraphId), j, url);
                        } else {
                            JSONObject p = new JSONObject();
                            p.put("paragraphId", nextId[1]++);
                            a.paragraphs.add(p);
                            editParagraph(p, j, url);
                            paragraphId = p.getInt("paragraphId");
                        }
                        sort(a);
                        reply.put("paragraphId", paragraphId);
                    }
                    reply.put("articleId", String.valueOf(a.id));
                    reply.put("isFinish", a.finished());
                    if (url != null) reply.put("imgUrl", url);
                }
                return reply;
            }
        });

        router.add("/Application/Article/editParagraph.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String userId = call.requireUser();
                int paragraphId = Integer.parseInt(call.param("paragraphId"));
                String url = imageUrl(call, state);
                synchronized (articles) {
                    for (Article a : articles.values()) {
                        if (a.coverParagraphId == paragraphId && userId.equals(a.userId)) {
                            editCover(a, call.json, url);
                            return new JSONObject().put("imgUrl", a.imgUrl);
                        }
                        for (JSONObject p : a.paragraphs) {
                            if (p.getInt("paragraphId") == paragraphId && userId.equals(a.userId)) {
                                editParagraph(p, call.json, url);
                                sort(a);
                                return new JSONObject().put("imgUrl", p.optString("paragraphImgUrl"));
                            }
                        }
                    }
                }
                throw new ApiError(NOT_FOUND, "no such paragraph");
            }
        });

        router.add("/Application/Article/deleteParagraph.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String userId = call.requireUser();
                int paragraphId = Integer.parseInt(call.param("paragraphId"));
                synchronized (articles) {
                    for (Article a : articles.values()) {
                        for (JSONObject p : a.paragraphs) {
                            if (p.getInt("paragraphId") == paragraphId && userId.equals(a.userId)) {
                                a.paragraphs.remove(p);
                                return null;
                            }
                        }
                    }
                }
                throw new ApiError(NOT_FOUND, "no such paragraph");
            }
        });

        router.add("/Application/Article/updateArticle.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String userId = call.requireUser();
                synchronized (articles) {
                    Article a = own(articles, Integer.parseInt(call.param("articleId")), userId);
                    if (call.json.has("type")) {
                        a.type = call.json.optInt("type");
                    }
                    int option = call.json.optInt("activityOption");
                    if (option == 1) {
                        a.activityId = call.param("activityId");
                    } else if (option == 2) {
                        a.activityId = null;
                    }
                }
                return null;
            }
        });

        router.add("/Application/Article/deleteArticle.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String userId = call.requireUser();
                synchronized (articles) {
                    own(articles, Integer.parseInt(call.param("articleId")), userId);
                    articles.remove(Integer.parseInt(call.param("articleId")));
                }
                return null;
            }
        });

        router.add("/Application/Article/getArticleList.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String userId = call.param("userId");
                int type = call.json.optInt("type", 1);
                long lastId = call.json.optLong("lastId");
                int pageSize = Math.max(1, call.json.optInt("pageSize", 20));
                JSONArray list = new JSONArray();
                boolean hasNext = false;
                long last = lastId;
                synchronized (articles) {
                    List<Integer> ids = new ArrayList<Integer>(articles.keySet());
                    for (int i = ids.size() - 1; i >= 0; i--) {
                        Article a = articles.get(ids.get(i));
                        if (!userId.equals(a.userId) || a.type != type || (lastId > 0 && a.id >= lastId)) {
                            continue;
                        }
                        if (list.length() == pageSize) {
                            hasNext = true;
                            break;
                        }
                        list.put(toJson(state, a, call.userId()));
                        last = a.id;
                    }
                }
                return new JSONObject().put("lastId", last).put("pageSize", pageSize)
                        .put("hasNext", hasNext).put("articleList", list);
            }
        });

        router.add("/Application/Article/getArticleDetail.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                synchronized (articles) {
                    Article a = find(articles, Integer.parseInt(call.param("articleId")));
                    a.pageView++;
                    return toJson(state, a, call.userId());
                }
            }
        });

        router.add("/Application/Article/articlePraise.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String userId = call.requireUser();
                synchronized (articles) {
                    Article a = find(articles, Integer.parseInt(call.param("articleId")));
                    a.praisers.add(userId);
                    return toJson(state, a, userId);
                }
            }
        });
    }

    /** The uploaded "icon" kept as a file, else the sent imgUrl, else null. */
    private static String imageUrl(Call call, State state) {
        Upload upload = call.upload("icon");
        if (upload != null) {
            return state.storeFile(upload.data, call.opt("filename"));
        }
        return call.opt("imgUrl").length() > 0 ? call.opt("imgUrl") : null;
    }

    private static void editCover(Article a, JSONObject j, String url) {
        if (j.has("text")) a.title = j.optString("text");
        if (url != null) a.imgUrl = url;
        if (j.has("type")) a.type = j.optInt("type");
        if (j.has("imgNumber")) a.parts = j.optInt("imgNumber");
        if (j.has("activityId")) a.activityId = j.optString("activityId");
    }

    private static void editParagraph(JSONObject p, JSONObject j, String url) throws Exception {
        if (j.has("text")) p.put("paragraphText", j.optString("text"));
        if (j.has("sortNumber")) p.put("sortNumber", j.optInt("sortNumber"));
        if (url != null) {
            p.put("paragraphImgUrl", url);
            p.put("paragraphSmallImgUrl", url + "_small");
        }
    }

    private static void sort(Article a) {
        java.util.Collections.sort(a.paragraphs, new java.util.Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject x, JSONObject y) {
                return x.optInt("sortNumber") - y.optInt("sortNumber");
            }
        });
    }

    private static JSONObject paragraph(Article a, int paragraphId) throws Exception {
        for (JSONObject p : a.paragraphs) {
            if (p.getInt("paragraphId") == paragraphId) return p;
        }
        throw new ApiError(NOT_FOUND, "no such paragraph");
    }

    private static Article find(Map<Integer, Article> articles, int id) throws ApiError {
        Article a = articles.get(id);
        if (a == null) throw new ApiError(NOT_FOUND, "no such article");
        return a;
    }

    private static Article own(Map<Integer, Article> articles, int id, String userId) throws ApiError {
        Article a = find(articles, id);
        if (!userId.equals(a.userId)) throw new ApiError(ApiError.NO_PERMISSION, "not your article");
        return a;
    }

    private static JSONObject toJson(State state, Article a, String viewer) throws Exception {
        JSONObject o = new JSONObject();
        o.put("articleId", String.valueOf(a.id));
        o.put("articleTitle", a.title);
        o.put("articleImgUrl", a.imgUrl);
        o.put("articleCreateTime", a.createTime);
        o.put("articlePageView", a.pageView);
        o.put("articlePraiseCount", a.praisers.size());
        o.put("articleParagraphId", a.coverParagraphId);
        if (a.activityId != null) o.put("activityId", a.activityId);
        o.put("publisherUserId", a.userId);
        JSONObject user = state.user(a.userId);
        if (user != null) {
            o.put("publisherUserName", user.optString("userName"));
            o.put("publisherImgUrl", user.optString("userIconUrl"));
        }
        o.put("isPraise", viewer != null && a.praisers.contains(viewer) ? 1 : 0);
        JSONArray list = new JSONArray();
        for (JSONObject p : a.paragraphs) list.put(new JSONObject(p.toString()));
        o.put("paragraphList", list);
        return o;
    }
}
